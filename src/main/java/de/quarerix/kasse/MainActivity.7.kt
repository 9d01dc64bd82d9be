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

/** Formular zum Anlegen einer Mitarbeiter-PIN: Passwort, PIN und deren Wiederholung
 *  gehen an [AppStore.staffPinSetup]; eine zurückgegebene Meldung wird als Fehler angezeigt. */
@Composable
private fun PinSetupForm(
    store: AppStore,
    item: StaffListItem,
    onBack: () -> Unit,
) {
    val tl = TL
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Checks only the length here; the 4..6 range matches the `digits` range given to both
        // pads below. A failed check returns before any store call.
        if (pin.length !in 4..6) {
            err = LL("Die PIN hat 4\u20136 Ziffern.", "The PIN has 4\u20136 digits.")
            return
        }
        // On a mismatch only the repetition is cleared, so the first PIN stays and only `pin2` has
        // to be typed again.
        if (pin != pin2) {
            err = LL("Die beiden PINs stimmen nicht \u00fcberein.", "The two PINs do not match.")
            pin2 = ""
            return
        }
        err = null
        // `busy` disables the button until the call returns, so a second tap cannot start a
        // parallel setup.
        busy = true
        // The call runs in this composable's scope and is cancelled if the form leaves
        // composition.
        scope.launch {
            val message = store.staffPinSetup(item, password, pin, pin2)
            // `busy` is reset before the result is checked, so the button comes back on both
            // success and failure.
            busy = false
            // Ein Rückgabewert ungleich null ist eine Fehlermeldung.
            if (message != null) {
                err = message
                // After a failure only the password is cleared and the PINs are kept. The button
                // stays disabled until a password is entered again.
                password = ""
            }
        }
    }

    AuthScaffold(
        step = AuthStepDescription(
            icon = Icons.Default.Key,
            title = L("PIN anlegen"),
            hint = LL(
                "Lege deine PIN für ", "Set your PIN for ",
            ) + item.menu + ".",
        ),
        onBack = onBack,
    ) {
        LabeledField(LL("Passwort", "Password"), password, { password = it }, "password")
        DigitPinPad("PIN", pin, { pin = it }, digits = 4..6, maskStep = 6)
        DigitPinPad(
            LL("PIN wiederholen", "Repeat PIN"), pin2, { pin2 = it }, digits = 4..6, maskStep = 6,
        )
        err?.let { AuthError(it) }
        // `enabled` checks only that a password is present and nothing is running. PIN length and
        // match are checked in `submit()`.
        Button(
            onClick = { submit() },
            modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
            enabled = password.isNotEmpty() && !busy,
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = tl.highlight,
                contentColor = Color.White,
            ),
        ) {
            // While busy the spinner replaces the label, so the button keeps its size.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Text(LL("Anmelden", "Sign in"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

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
    Surface(
        modifier = modifier.widthIn(max = 440.dp).fillMaxWidth(),
        shape = RoundedCornerShape(cardRadius),
        color = tl.card,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The icon has no content description because the hint text below carries the meaning.
            Icon(Icons.Default.Key, contentDescription = null, tint = tl.highlight, modifier = Modifier.size(34.dp))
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
                Button(
                    onClick = { openUrl(ctx, adminUrl) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                    shape = RoundedCornerShape(50),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = tl.highlight,
                        contentColor = Color.White,
                    ),
                ) {
                    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(L("Zur Website"), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            OutlinedButton(
                onClick = onReload,
                modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                shape = RoundedCornerShape(50),
            ) {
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
