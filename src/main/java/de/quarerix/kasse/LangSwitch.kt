/*
 * Draws a row with a globe icon followed by one pill-shaped button per language, German and
 * English. Each pill compares its code with I18n.lang to pick its fill, text colour, border and
 * check mark, and the dark flag switches between translucent white and TL colours. Tapping a pill
 * passes the context and that code to I18n.set.
 */
package de.quarerix.kasse

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// MARK: - Sprache

@Composable
fun LangSwitch(dark: Boolean, modifier: Modifier = Modifier) {
    // The context is read here because composition locals can only be read while composing, not
    // inside the later onClick callback.
    val ctx = LocalContext.current
    Row(modifier, Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
        Icon(Icons.Default.Language, L("Sprache"), Modifier.size(20.dp),
            tint = if (dark) Color.White.copy(alpha = 0.7f) else TL.secondary)
        listOf("de" to "Deutsch", "en" to "English").forEach { (code, name) ->
            val on = I18n.lang == code
            val bg = when { on -> TL.accent; dark -> Color.White.copy(alpha = 0.08f); else -> TL.card }
            val fg = if (on || dark) Color.White else TL.ink
            // The selected pill relies on its accent fill and gets no outline, while unselected
            // pills get a one-dp border.
            val bord = if (on) null
                else BorderStroke(1.dp, if (dark) Color.White.copy(alpha = 0.25f) else TL.line)
            Surface(onClick = { I18n.set(ctx, code) }, shape = CircleShape, color = bg,
                contentColor = fg, border = bord,
                modifier = Modifier.height(48.dp)) {
                Row(Modifier.padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The check mark has no content description because the text beside it already
                    // names the language.
                    if (on) Icon(Icons.Default.Check, null, Modifier.size(18.dp))
                    Text(name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                }
            }
        }
    }
}
