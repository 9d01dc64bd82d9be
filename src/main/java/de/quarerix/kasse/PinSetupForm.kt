package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** PIN-Einrichtung fuer eine Person: Admin-Passwort bestaetigen und eine neue PIN waehlen. */
@Composable
fun PinSetupForm(
    store: AppStore,
    s: StaffListItem,
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
) {
    val colors = TL
    val scope = rememberCoroutineScope()
    var password by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var pin2 by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf<String?>(null) }

    fun submit() {
        // Checks only the length here; the 4..6 range matches the PIN fields below. A failed
        // check returns before any store call.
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
        // parallel setup. The call runs in the composable's scope and is cancelled if the form
        // leaves composition.
        busy = true
        scope.launch {
            val message = store.staffPinSetup(s, password, pin, pin2)
            busy = false
            // Ein Rückgabewert ungleich null ist eine Fehlermeldung. After a failure only the
            // password is cleared and the PINs are kept.
            if (message != null) {
                err = message
                password = ""
            }
        }
    }

    // Debug-Selbsttest: store.debugPinSetup fuellt die Felder einmalig vor
    // und loest submit() aus ("err", "mismatch" oder "ok").
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once per entry into composition. Fields are set before
        // submit() because submit reads the current state values.
        when (store.debugPinSetup) {
            "ok" -> {
                password = "geheim"
                pin = "2468"
                pin2 = "2468"
                submit()
            }
            "err" -> {
                password = "falsch"
                pin = "2468"
                pin2 = "2468"
                submit()
            }
            "mismatch" -> {
                password = "x"
                pin = "2468"
                // The repeat differs by one digit to trigger the mismatch path.
                pin2 = "2469"
                submit()
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(name = s.name, size = 64.dp)
        Text(
            s.name,
            color = colors.ink,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Text(
            LL("PIN festlegen", "Set up PIN"),
            color = colors.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            LL(
                "Best\u00e4tige mit deinem Admin-Passwort und w\u00e4hle eine PIN mit 4\u20136 Ziffern.",
                "Confirm with your admin password and choose a PIN with 4\u20136 digits.",
            ),
            modifier = Modifier.padding(bottom = 6.dp),
            color = colors.secondary,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
        )
        TLField(
            value = password,
            onChange = { password = it },
            placeholder = LL("Admin-Passwort", "Admin password"),
            keyboard = KeyboardType.Password,
            password = true,
        )
        TLField(
            value = pin,
            onChange = { pin = it.filter(Char::isDigit).take(6) },
            placeholder = LL("Neue PIN", "New PIN"),
            keyboard = KeyboardType.NumberPassword,
            password = true,
        )
        TLField(
            value = pin2,
            onChange = { pin2 = it.filter(Char::isDigit).take(6) },
            placeholder = LL("PIN wiederholen", "Repeat PIN"),
            keyboard = KeyboardType.NumberPassword,
            password = true,
        )
        // Copied to a local val so the null check smart-casts. The delegated var err cannot be
        // smart-cast.
        val currentError = err
        if (currentError != null) {
            // A polite live region makes screen readers announce the error when it appears,
            // without interrupting.
            Text(
                currentError,
                modifier = Modifier
                    .padding(top = 4.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = colors.danger,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
        }
        // Enabled needs a 4+ digit PIN but only a non-empty repeat. A mismatch is reported by
        // submit(), not blocked here. Disabling while busy
        // prevents a second submit during a running call.
        TLButton(
            text = if (busy) {
                LL("Wird gespeichert \u2026", "Saving \u2026")
            } else {
                LL("PIN festlegen und anmelden", "Set PIN and sign in")
            },
            modifier = Modifier
                .padding(top = 6.dp),
            enabled = !busy &&
                password.isNotEmpty() &&
                pin.length >= 4 &&
                pin2.isNotEmpty(),
            onClick = ::submit,
        )
        // The 48 dp minimum height keeps the touch target at the usual accessible size.
        TextButton(
            onClick = onCancel,
            modifier = Modifier
                .heightIn(min = 48.dp),
        ) {
            Text(
                L("Andere Person w\u00e4hlen"),
                color = colors.highlight,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
