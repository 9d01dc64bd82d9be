/*
 * A login screen where a device joins a business in one of three ways: a setup code that is typed
 * or scanned, the business's username and password, or a demo that needs no sign-in. All form
 * state is local Compose state. Each action launches a coroutine on the composition's scope that
 * calls one AppStore method, with a busy flag set before the call and cleared after it. A scanned
 * QR value goes through the same tryEnroll path as a typed code. GroupField draws every text
 * input, and adds a show/hide toggle for the password field.
 */
package de.quarerix.kasse

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Renders the whole sign-in flow. It depends on the store only through enroll, login and
 * demoLogin, and it never navigates itself.
 */
@Composable
fun LoginView(store: AppStore) {
    // The theme colours are read once into tl, and every colour below comes from it.
    val tl = TL; val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var loginPassword by remember { mutableStateOf("") }
    // The device model is the default name, with "Android" as a fallback; the three store calls
    // below fall back the same way if the field is cleared.
    var deviceName by remember { mutableStateOf(Build.MODEL ?: "Android") }
    var busy by remember { mutableStateOf(false) }
    var demoBusy by remember { mutableStateOf(false) }
    // These keys must match the first values of the pairs given to TLSegmented, because every
    // branch below compares mode against "code".
    var mode by remember { mutableStateOf("code") } // "code" | "login"
    var code by remember { mutableStateOf("") }
    // While true, a camera overlay covers the form (see the Box after the Column).
    var scanning by remember { mutableStateOf(false) }
    // Hinweis unter dem Formular; Serverfehler zeigt der Store als Toast.
    var loginMsg by remember { mutableStateOf("") }

    // Richtet die Kasse mit einem eingegebenen oder gescannten Code ein.
    val tryEnroll: (String) -> Unit = { scanned ->
        code = scanned
        val normalized = enrollNormalize(scanned)
        when {
            // Applies when enrollNormalize yields an empty string for the input; no store call is
            // made and only the form message is set.
            normalized.isEmpty() -> loginMsg = "Ungültiger Code."
            // busy is shared with the login button, so a tap that arrives while enroll or login is
            // running is dropped without a message.
            busy -> {}
            else -> scope.launch {
                // The flag is set inside the coroutine, so the button label and enabled state
                // change on the next recomposition.
                busy = true
                loginMsg = ""
                val ok = store.enroll(normalized, deviceName.ifBlank { Build.MODEL ?: "Android" })
                // The server's message comes as a toast from the store; the form keeps a fixed
                // German line.
                if (!ok) loginMsg = "Einrichten fehlgeschlagen."
                // Reached after success and failure alike, because enroll reports errors through
                // its result instead of throwing.
                busy = false
            }
        }
    }

    // Children are drawn in order, so the scanner overlay declared after the Column sits on top of
    // the form.
    Box(Modifier.fillMaxSize().background(tl.panel)) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).systemBarsPadding().imePadding()
                .padding(horizontal = 20.dp, vertical = 16.dp).widthIn(max = 460.dp).align(Alignment.TopCenter),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The language menu is pushed to the right edge by Arrangement.End.
            Row(Modifier.fillMaxWidth(), Arrangement.End, Alignment.Top) { LangMenu() }
            Spacer(Modifier.height(12.dp))
            KasseLogo(88.dp)
            Text(
                L("Anmelden"),
                color = tl.ink,
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 20.dp),
            )
            // Switching tabs only changes mode; the typed code, username and password stay in
            // their own state and come back when the user switches again.
            TLSegmented(
                listOf("code" to L("Einrichtungscode"), "login" to L("Betriebs-Zugang")),
                mode, Modifier.fillMaxWidth().padding(top = 20.dp), 40.dp, { mode = it },
            )
            Text(
                if (mode == "code") {
                    L("Code aus der Verwaltung eingeben oder QR-Code scannen — kein Passwort nötig. Danach gehört dieses Gerät zum Betrieb.")
                } else {
                    L("Mit dem Betriebs-Zugang des Betriebs anmelden — danach gehört dieses Gerät zum Betrieb.")
                },
                color = tl.secondary, fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp),
            )
            // Only one of the two cards is shown, so hidden fields keep their values but are not
            // drawn.
            if (mode == "code") TLCard(Modifier.fillMaxWidth().padding(top = 24.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        // Input is cut to 12 characters, which leaves room for separators around
                        // the 8 characters the button requires; for example, "AB2C-D3EF" is 9
                        // characters long.
                        GroupField(code, { code = it.take(12) }, "AB2C-D3EF", KeyboardType.Ascii, monospace = true)
                    }
                    // This only opens the overlay; enrollment starts once the camera reports a
                    // value.
                    IconButton(onClick = { scanning = true }, modifier = Modifier.size(52.dp)) {
                        Icon(Icons.Default.QrCodeScanner, L("QR-Code scannen"), tint = tl.highlight)
                    }
                }
            }
            else TLCard(Modifier.fillMaxWidth().padding(top = 24.dp)) {
                GroupField(username, { username = it }, L("Benutzername"))
                HorizontalDivider(color = tl.line)
                GroupField(loginPassword, { loginPassword = it }, L("Passwort"), isPassword = true)
            }
            // Name dieser Kasse
            Column(
                Modifier.fillMaxWidth().padding(top = 20.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start,
            ) {
                // The hint changes with mode, because in code mode a name set in the
                // administration area is used in preference to this one.
                Text(
                    if (mode == "code") {
                        L("Name dieser Kasse (falls in der Verwaltung keiner vergeben wurde)")
                    } else {
                        L("Name dieser Kasse")
                    },
                    color = tl.secondary, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp),
                )
                TLCard(Modifier.fillMaxWidth()) {
                    GroupField(deviceName, { deviceName = it }, L("z. B. Theke-Tablet"))
                }
            }
            // Each mode has its own primary button, and both share the busy flag.
            when (mode) {
                "code" -> TLButton(
                    text = if (busy) {
                        L("Kasse wird eingerichtet …")
                    } else {
                        L("Kasse einrichten")
                    },
                    onClick = { tryEnroll(code) },
                    enabled = enrollNormalize(code).length == 8 && !busy,
                    modifier = Modifier.padding(top = 28.dp),
                )
                else -> TLButton(
                    text = if (busy) {
                        L("Anmelden …")
                    } else {
                        L("Anmelden")
                    },
                    onClick = {
                        scope.launch {
                            // The message is cleared first so that an old enroll error does not
                            // stay next to a new login attempt.
                            busy = true; loginMsg = ""
                            // The return value is not read here; the form only resets busy, and
                            // the outcome appears through the store.
                            store.login(
                                username,
                                loginPassword,
                                deviceName.ifBlank { Build.MODEL ?: "Android" },
                            )
                            // This runs after login returns, so the button is enabled again
                            // whatever the result.
                            busy = false
                        }
                    },
                    enabled = username.isNotEmpty() && loginPassword.isNotEmpty() && !busy,
                    modifier = Modifier.padding(top = 28.dp),
                )
            }

            // Only tryEnroll sets a non-empty message; the login and demo handlers only clear it.
            if (loginMsg.isNotEmpty()) {
                Text(loginMsg, color = tl.danger, fontSize = 15.sp, modifier = Modifier.padding(top = 12.dp))
            }

            // Demo-Einstieg ohne Anmeldung
            Row(
                Modifier.fillMaxWidth().padding(top = 24.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Two dividers with equal weight keep the "or" label centred at any width.
                HorizontalDivider(Modifier.weight(1f), color = tl.line)
                Text(
                    LL("oder", "or"),
                    color = tl.secondary,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                HorizontalDivider(Modifier.weight(1f), color = tl.line)
            }
            // The demo button is disabled while either flag is set, so it cannot start during an
            // enroll or login.
            TLButton(
                text = if (demoBusy) {
                    LL("Demo wird geladen …", "Loading demo …")
                } else {
                    LL("Ohne Anmeldung ausprobieren", "Try it without signing in")
                },
                onClick = {
                    scope.launch {
                        demoBusy = true
                        loginMsg = ""
                        // The same blank-name fallback is used here, so the demo device always
                        // gets a name.
                        store.demoLogin(deviceName.ifBlank { Build.MODEL ?: "Android" })
                        // Reset after both outcomes, since demoLogin reports errors as a toast.
                        demoBusy = false
                    }
                },
                kind = BtnKind.Secondary,
                enabled = !busy && !demoBusy,
                icon = {
                    if (demoBusy) {
                        // The spinner replaces the play icon only while demoBusy is true; the
                        // label also changes, through the text branch above.
                        CircularProgressIndicator(Modifier.size(18.dp), color = tl.highlight, strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Default.PlayArrow, null, tint = tl.highlight)
                    }
                },
                modifier = Modifier.padding(top = 16.dp),
            )
            Text(
                LL(
                    "Lädt ein Beispiel-Café mit Speisekarte, Tischen und Bestellungen.",
                    "Loads a sample café with menu, tables and orders.",
                ),
                color = tl.secondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 8.dp),
            )

            // The help text follows the active tab, like the description under the segmented
            // control.
            Text(
                if (mode == "code") {
                    L("Den Einrichtungscode erzeugt der Betrieb in der Verwaltung: Verkauf › POS-Einstellungen › Kasse einrichten. Er gilt 72 Stunden und einmal. Mitarbeiter melden sich danach mit ihrer PIN an.")
                } else {
                    L("Benutzername und Passwort legt der Betrieb in der Verwaltung fest: Verkauf › POS-Einstellungen › Betriebs-Zugang. Mitarbeiter melden sich danach mit ihrer PIN an.")
                },
                color = tl.secondary, fontSize = 13.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 16.dp),
            )
        }

        // QR-Scanner: der gelesene Code wird direkt eingerichtet.
        if (scanning) Box(
            Modifier.fillMaxSize().background(Color(0x99000000))
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { scanning = false },
            Alignment.Center,
        ) {
            // The empty clickable takes taps on the card, so they do not reach the backdrop's
            // handler, which would close the scanner.
            TLCard(Modifier.padding(24.dp).widthIn(max = 440.dp)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}) {
                Text(L("QR-Code aus der Verwaltung scannen"), color = tl.ink, fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(16.dp))
                // The overlay is closed before tryEnroll runs; tryEnroll also writes the scanned
                // value into the code field, so the user can see what was read.
                CameraScanner(
                    Modifier.fillMaxWidth().height(320.dp),
                ) { gelesen -> scanning = false; tryEnroll(gelesen) }
                // Cancel only hides the overlay and leaves any typed code unchanged.
                TLButton(text = L("Abbrechen"), onClick = { scanning = false }, kind = BtnKind.Outline,
                    modifier = Modifier.padding(16.dp))
            }
        }
    }
}

// ===== Eingabezeile in einer Karte =====
@Composable
fun GroupField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    keyboard: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    caps: Boolean = false,
    monospace: Boolean = false,
) {
    // Input row used on every card: it draws a placeholder-labelled single-line field and, for
    // passwords, a button that reveals the text.
    val password = isPassword
    val colors = TL
    // The reveal state is saveable, so a shown password stays shown after a configuration change;
    // each field has its own flag.
    var revealed by rememberSaveable { mutableStateOf(false) }
    // Password rows use a smaller end padding because the 48 dp icon button already adds space on
    // that side.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .padding(start = 16.dp, end = if (password) 4.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder is also set as the content description, so the field keeps an accessible
        // label after text is entered and the visible placeholder is gone.
        BasicTextField(
            value, onChange,
            modifier = Modifier.weight(1f).semantics { contentDescription = placeholder },
            textStyle = TextStyle(color = colors.ink, fontSize = 17.sp,
                fontFamily = if (monospace) FontFamily.Monospace else null),
            keyboardOptions = KeyboardOptions(
                capitalization = if (caps) KeyboardCapitalization.Characters else KeyboardCapitalization.None,
                autoCorrectEnabled = false,
                // Sichtbares Passwort ohne Passwort-Tastatur anzeigen
                keyboardType = if (password && revealed) KeyboardType.Text else keyboard,
            ),
            singleLine = true,
            visualTransformation = if (password && !revealed) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(colors.highlight),
        ) { inner ->
            if (value.isEmpty()) Text(placeholder, color = colors.tertiary, fontSize = 17.sp)
            // The decoration lambda has to call inner(), or no editable text is drawn; the
            // placeholder is placed before it and shows only while value is empty.
            inner()
        }
        // One flag controls both the dot masking and the keyboard type, so revealing the password
        // also switches to a plain text keyboard.
        if (password) {
            // The icon and its description show the action a tap will perform: "hide" while the
            // password is revealed, and "show" while it is masked.
            IconButton({ revealed = !revealed }, Modifier.size(48.dp)) {
                Icon(if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (revealed) L("Passwort verbergen") else L("Passwort anzeigen"),
                    tint = colors.tertiary)
            }
        }
    }
}
