/*
 * Draws a centred card capped at 440dp wide, with a key icon, the hint text, an optional website
 * button and a reload button. It holds no state of its own. Opening the URL goes through openUrl,
 * and reloading is delegated entirely to the caller's onReload.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Hinweiskarte mit dem Hinweistext, einem optionalen Button zur Admin-Website
 *  und einem Button „Erneut laden". */
@Composable
fun StaffHintCard(
    hint: String,
    adminUrl: String?,
    modifier: Modifier = Modifier,
    onReload: () -> Unit,
) {
    val tl = TL
    val ctx = LocalContext.current
    // The caller's modifier comes first, so its padding sits outside the 440dp cap. fillMaxWidth
    // then fills the space up to that cap.
    Surface(
        modifier = modifier.widthIn(max = 440.dp).fillMaxWidth(),
        shape = RoundedCornerShape(CardRadius),
        color = tl.card,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon has no content description because the hint text below carries the meaning.
            Icon(Icons.Default.Key, contentDescription = null, tint = tl.highlight, modifier = Modifier.size(34.dp))
            // No maxLines is set, so a long hint wraps instead of being cut.
            Text(
                hint,
                color = tl.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            // The website button appears only when a URL is given. Otherwise the card offers just
            // the hint and reload.
            if (adminUrl != null) {
                // openUrl swallows every failure, so if no app handles the URL the tap does
                // nothing visible.
                Button(
                    onClick = { openUrl(ctx, adminUrl) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tl.highlight,
                        contentColor = Color.White,
                    ),
                ) {
                    // Decorative, like the key icon; the text label names the action.
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(L("Zur Website"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // Always shown, with no busy state, so each tap calls onReload again even while an
            // earlier reload is running.
            OutlinedButton(
                onClick = onReload,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                shape = RoundedCornerShape(50),
            ) {
                // Icon and label are both tinted with the highlight colour explicitly to match the
                // outline style.
                Icon(Icons.Default.Refresh, contentDescription = null, tint = tl.highlight, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text(
                    L("Erneut laden"),
                    color = tl.highlight,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
