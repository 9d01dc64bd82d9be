/*
 * a full-screen composable that blocks use of the app until it is updated, built from the given
 * AppVersionInfo. A centered column shows an icon, a heading and a message naming the running and
 * the required version, then offers an action. Which action appears depends on Kiosk.isOwner, and
 * a non-owner device with no usable URL gets no action at all.
 */
package de.quarerix.kasse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** blocking screen that asks the user to update the app */
@Composable
fun UpdateBlockView(info: AppVersionInfo) {
    val tl = TL
    // the context is needed both for the owner check and for opening the URL.
    val context = LocalContext.current
    Box(Modifier.fillMaxSize().background(tl.panel), contentAlignment = Alignment.Center) {
        Column(Modifier.padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // a null contentDescription leaves the icon out of accessibility services as
            // decorative.
            Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(56.dp), tint = tl.highlight)
            Text(L("Update erforderlich"), color = tl.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            // {0} gets ApiClient.appVersion and {1} gets info.latest; a null latest becomes an
            // empty string, leaving the sentence without a target version.
            Text(
                L("Diese Version der Kasse ({0}) ist zu alt. Bitte auf Version {1} aktualisieren, dann geht es weiter.",
                    ApiClient.appVersion, info.latest ?: ""),
                color = tl.secondary, textAlign = TextAlign.Center,
            )
            // on the owner device the in-app installer is offered; elsewhere the update URL is opened
            if (Kiosk.isOwner(context)) {
                UpdateInstallButton(info, false)
            } else {
                // a null or empty url renders no button, so the screen then only shows text.
                info.url?.takeIf { it.isNotEmpty() }?.let { url ->
                    TLButton(L("Jetzt aktualisieren")) { openUrl(context, url) }
                }
            }
        }
    }
}
