/*
 * Renders a numeric PIN entry pad: a title, a row of masked dots and a four-by-three grid of round
 * keys. The composable keeps no state of its own. The caller owns the pin string, receives each
 * new value through onPin and must pass it back in, which is what makes the dots and key states
 * change. onOK fires from the OK key or right after a digit completes the PIN. While busy is true,
 * every key is disabled and the OK arrow turns into a progress spinner.
 */
package de.quarerix.kasse

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun PinPad(title: String, pin: String, onPin: (String) -> Unit, busy: Boolean, autoLen: Int = 0, onOK: () -> Unit) {
    val tl = TL
    // chunked(3) on this order gives the four keypad rows 1-3, 4-6, 7-9 and backspace/0/OK, so
    // reordering this list moves keys on screen.
    val keys = listOf("1","2","3","4","5","6","7","8","9","⌫","0","OK")
    val haptic = LocalHapticFeedback.current
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Statt sichtbarer PIN-Ziffern gefuellte Punkte in Akzentfarbe.
        // Mindestens 4 Punkte; bei laengerer PIN waechst die Reihe mit (bis max. 6).
        Text(title, color = tl.secondary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        // Accessibility services hear only the number of entered digits, never the digits
        // themselves.
        Row(Modifier.padding(top = 12.dp, bottom = 20.dp).height(20.dp).semantics{contentDescription = L("{0} Ziffern eingegeben", pin.length)}, horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // For example, a pin of length 2 draws four dots with two filled, and length 5 draws
            // five dots with all filled.
            for (i in 0 until maxOf(4, pin.length)) {
                val filled = i < pin.length
                Box(Modifier.size(14.dp).background(if (filled) tl.highlight else androidx.compose.ui.graphics.Color.Transparent, CircleShape).border(1.5.dp, if (filled) tl.highlight else tl.tertiary, CircleShape))
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // „OK“ zeigt ein Pfeil-Icon (ArrowForward) statt Text.
            // „OK“ erst ab Mindestlaenge 4 tippbar; darueber hinaus (bis 6) waechst der PIN.
            for (row in keys.chunked(3)) Row(horizontalArrangement = Arrangement.spacedBy(22.dp)) {
                for (k in row) {
                    val isOk = k == "OK"
                    // OK wird sichtbar ausgegraut, solange die Mindestlaenge 4 nicht erreicht ist.
                    val enabledKey = !busy && (!isOk || pin.length >= 4)
                    // The backspace key has a transparent background, so only its icon shows,
                    // while the digit keys use tl.fill.
                    val bg = if (isOk) (if (pin.length >= 4) tl.highlight else tl.highlight.copy(alpha = 0.35f)) else if (k == "⌫") androidx.compose.ui.graphics.Color.Transparent else tl.fill
                    // This semantics label is the key's only description, because the icons inside
                    // pass a null contentDescription.
                    Surface(shape = CircleShape, color = bg, enabled = enabledKey, modifier = Modifier.size(78.dp).semantics{contentDescription = if (k == "⌫") L("Löschen") else k}, onClick = {
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        when (k) {
                            "⌫" -> onPin(pin.dropLast(1))
                            "OK" -> if (pin.length >= 4) onOK()
                            else -> if (pin.length < 6) { // PIN bis max. 6
                                // onPin runs before any onOK call, so a caller that stores the
                                // value in onPin already holds the full PIN when onOK takes no
                                // argument.
                                val n = pin + k
                                onPin(n)
                                // Auto-OK (ohne Enter) bei exakter Laenge 6 oder der
                                // konfigurierten Auto-Laenge (4..5).
                                val autoOk = n.length == 6 || (4 <= autoLen && autoLen < 6 && n.length == autoLen)
                                if (autoOk) onOK()
                            }
                        }
                    }) {
                        Box(Modifier, contentAlignment = Alignment.Center) {
                            when {
                                // Backspace als Icon statt Unicode-Glyphe.
                                k == "⌫" -> Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null, modifier = Modifier.size(28.dp), tint = tl.secondary)
                                // The spinner replaces the arrow only on the OK key, and it uses
                                // onHighlight to stay visible against the highlight background.
                                isOk -> if (busy) CircularProgressIndicator(Modifier.size(24.dp), color = tl.onHighlight, strokeWidth = 2.dp) else Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null, modifier = Modifier.size(28.dp), tint = tl.onHighlight)
                                else -> Text(k, fontSize = 32.sp, color = tl.ink)
                            }
                        }
                    }
                }
            }
        }
    }
}
