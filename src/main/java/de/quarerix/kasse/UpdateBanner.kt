/*
 * Shows a dismissible update card: a header row with the latest version and a close button, an
 * optional note, and an action row. The action row picks one of three states in order: a spinner
 * while store.autoInstalling is true, UpdateInstallButton when Kiosk.isOwner(ctx) holds, otherwise
 * a button that opens info.url through an ACTION_VIEW intent. If none applies, the action row
 * stays empty. The banner keeps no state of its own, and hiding it is left to the caller's dismiss
 * callback.
 */
package de.quarerix.kasse

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun UpdateBanner(store: AppStore, info: AppVersionInfo, dismiss: () -> Unit) {
    val tl = TL
    val ctx = LocalContext.current
    // Modifier order matters: the outer 12dp padding insets shadow and background together, the
    // shadow comes before the background so both share the rounded shape, and the inner padding
    // then insets the content. The end padding is only 4dp so the close button sits near the edge,
    // while the lower rows add their own 10dp.
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
            .shadow(8.dp, RoundedCornerShape(CardRadius))
            .background(tl.accent, RoundedCornerShape(CardRadius))
            .padding(start = 14.dp, top = 10.dp, end = 4.dp, bottom = 12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Icon(Icons.Default.Download, null, tint = Color.White)
            // weight(1f) takes the leftover width so the close button stays at the right edge; a
            // null latest is passed to L as "".
            Text(
                L("Update verfügbar: Version {0}", info.latest ?: ""),
                color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f)
            )
            // The 44dp size gives the close icon a larger touch target than the icon itself.
            IconButton(onClick = dismiss, modifier = Modifier.size(44.dp)) { Icon(Icons.Default.Close, L("Schließen"), tint = Color.White) }
        }
        // The note appears only when it is non-null and non-empty, capped at three lines with an
        // ellipsis.
        info.note?.takeIf { it.isNotEmpty() }?.let {
            Text(
                it, color = Color.White, fontSize = 13.sp, maxLines = 3,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 10.dp, bottom = 10.dp)
            )
        }
        // Aktion: Auto-Install läuft / Owner sofort / sonst Herunterladen
        Row(
            modifier = Modifier.padding(end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // Branch order decides priority: a running auto-install hides all buttons even for the
            // owner, and the owner gets the install button whether or not a url exists.
            when {
                store.autoInstalling -> {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                        Text(L("Update wird installiert …"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
                Kiosk.isOwner(ctx) -> {
                    UpdateInstallButton(info, true)
                }
                !info.url.isNullOrEmpty() -> {
                    // Any exception from startActivity, such as no app to handle the URI, is
                    // swallowed, so the tap does nothing instead of crashing.
                    Surface(
                        onClick = {
                            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.url))) } catch (_: Exception) {}
                        },
                        color = Color.White.copy(alpha = 0.9f),
                        shape = RoundedCornerShape(8.dp),
                        modifier = Modifier.height(36.dp)
                    ) {
                        Box(contentAlignment = Alignment.Center, modifier = Modifier.padding(horizontal = 14.dp)) {
                            // The accent-colored text on the near-white surface inverts the card's
                            // colors.
                            Text(L("Laden"), color = tl.accent, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                        }
                    }
                }
            }
        }
    }
}
