/*
 * Renders an update button that runs installUpdate in a coroutine and shows any install error
 * beneath it. A busy flag blocks a second start and switches the label while the call runs. With
 * light set, it draws a translucent white surface in the accent colour for use on the accent
 * banner; otherwise it uses TLButton.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UpdateInstallButton(info: AppVersionInfo, light: Boolean) {
    val tl = TL
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The flag is checked twice: the buttons are disabled while it is true, and go also returns
    // early, so a tap that lands in the same frame cannot start a second install.
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }
    // Only direct .apk links are used; anything else falls back to the default package
    val apkUrl = info.url?.takeIf { it.endsWith(".apk") } ?: Kiosk.APK_URL

    // The old error is cleared before each start, so only an error from the current attempt is
    // shown.
    val go: () -> Unit = {
        if (!busy) {
            busy = true
            err = null
            // The coroutine belongs to this composable's scope and is cancelled when it leaves
            // composition. The two lambdas let installUpdate write the error text and the busy
            // flag back into this composable's state.
            scope.launch { installUpdate(ctx, apkUrl, { err = it }, { busy = it }) }
        }
    }
    val label = if (busy) L("Lädt …") else L("Jetzt installieren")
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (light) {
            Surface(onClick = go, enabled = !busy, shape = RoundedCornerShape(8.dp),
                color = Color.White.copy(alpha = 0.9f), modifier = Modifier.height(32.dp)) {
                Box(Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                    Text(label, color = tl.accent, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                }
            }
        } else {
            TLButton(label, enabled = !busy, onClick = go)
        }
        // A local error wins over Kiosk.lastInstallError. The text shows when either is non-null.
        val shown = err ?: Kiosk.lastInstallError
        if (shown != null) {
            // White keeps the text readable on the accent banner, and the danger colour is used
            // elsewhere.
            Text(shown, color = if (light) Color.White else tl.danger, fontSize = 12.sp,
                textAlign = TextAlign.Center)
        }
    }
}
