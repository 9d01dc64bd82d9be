package de.quarerix.kasse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ===== Login =====
@Composable
private fun LoginView(store: AppStore) {
    val colors = TL
    val scope = rememberCoroutineScope()
    var username by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }
    var deviceName by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var suggesting by rememberSaveable { mutableStateOf(false) }
    var message by rememberSaveable { mutableStateOf("") }
    var enrollCode by rememberSaveable { mutableStateOf("") }
    var showScanner by rememberSaveable { mutableStateOf(false) }

    // Geraet per Kopplungscode anmelden; solange ein Vorgang laeuft, wird nichts Neues gestartet
    val doEnroll: (String) -> Unit = { raw ->
        if (!busy) {
            // Set before launching, so a second tap or scan in the same frame sees busy and is
            // ignored.
            busy = true
            // The field shows the formatted code, while store.enroll receives the unformatted
            // input.
            enrollCode = enrollFormat(raw)
            scope.launch {
                try {
                    store.enroll(raw)
                    // A successful enrollment clears any earlier error.
                    message = ""
                } catch (e: Exception) {
                    // Falls back to toString() for exceptions without a message, so a failure
                    // never leaves the message empty and hidden.
                    message = e.message ?: e.toString()
                } finally {
                    busy = false
                }
            }
        }
    }

    Scaffold(containerColor = colors.paper) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(20.dp)) {
            BrandHeading(Modifier.padding(bottom = 4.dp))
            Wordmark(prefix = "Kassen", stamp = "System", link = "/", size = 40)
            Text("TouchKasse · Kassensoftware zur digitalen Signatur von Kassenvorgängen",
                fontSize = 15.sp, color = colors.muted, modifier = Modifier.fillMaxWidth(), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
            Spacer(Modifier.height(12.dp))

            TLCard {
                // Trimmed on every keystroke, so leading and trailing spaces cannot be entered.
                // The password is kept verbatim.
                GroupField(username, { username = it.trim() }, L("Benutzername"), KeyboardType.Ascii)
                HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.line)
                GroupField(password, { password = it }, L("Passwort"), KeyboardType.Password, password = true)
            }
            // Shares busy with enrollment, so both buttons stay disabled while either request
            // runs.
            PrimaryButton(L("Anmelden"), onClick = {
                busy = true
                scope.launch {
                    try {
                        // A login failure is swallowed here: message is not set, and only busy is
                        // reset.
                        runCatching { store.login(username, password, deviceName) }
                    } finally {
                        busy = false
                    }
                }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))

            Spacer(Modifier.height(22.dp))
            TLCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        GroupField(deviceName, { deviceName = it }, L("Gerätename"))
                    }
                    IconButton(onClick = {
                        suggesting = true
                        scope.launch {
                            try {
                                // On failure the current device name stays unchanged, and the
                                // spinner is cleared in either case.
                                runCatching { store.suggestDeviceName() }.onSuccess { deviceName = it }
                            } finally {
                                suggesting = false
                            }
                        }
                    }) {
                        if (suggesting) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = colors.highlight, strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.size(18.dp))
                        }
                    }
                }
                HorizontalDivider(Modifier.padding(start = 16.dp), thickness = 0.5.dp, color = colors.line)
                // Every edit passes through enrollFormat, so "Koppeln" sends this formatted text,
                // while a scan passes the raw QR payload.
                GroupField(enrollCode, { enrollCode = enrollFormat(it) }, L("Kopplungscode"), caps = true)
            }
            // Only non-empty messages take up space below the card.
            if (message.isNotEmpty()) {
                Text(message, fontSize = 14.sp, color = colors.muted, modifier = Modifier.padding(top = 8.dp))
            }
            PrimaryButton(L("Koppeln"), onClick = { doEnroll(enrollCode) },
                enabled = !busy, modifier = Modifier.fillMaxWidth().padding(top = 12.dp))
            OutlineButton(L("QR-Code scannen")) { showScanner = true }
        }
        if (showScanner) {
            // Nur vollstaendige achtstellige Codes uebernehmen, sonst weiter scannen
            QrScannerDialog(onDismiss = { showScanner = false }) { raw ->
                if (enrollNormalize(raw).length == 8) {
                    // The dialog closes before doEnroll. If an enrollment is already running, the
                    // scan is consumed without starting a request.
                    showScanner = false
                    doEnroll(raw)
                }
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
    password: Boolean = false,
    caps: Boolean = false,
) {
    val colors = TL
    // Each field has its own saved reveal state. Fields without password ignore it.
    var revealed by rememberSaveable { mutableStateOf(false) }
    // Password rows use a smaller end padding because the 48dp toggle button brings its own touch
    // area.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp)
            .padding(start = 16.dp, end = if (password) 4.dp else 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicTextField(
            value, onChange,
            modifier = Modifier.weight(1f).semantics { contentDescription = placeholder },
            textStyle = TextStyle(color = colors.ink, fontSize = 17.sp),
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
            if (value.isEmpty()) Text(placeholder, color = colors.muted, fontSize = 17.sp)
            // The placeholder is drawn before the inner field, so the cursor stays on top while
            // the field is empty.
            inner()
        }
        if (password) {
            IconButton({ revealed = !revealed }, Modifier.size(48.dp)) {
                Icon(if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = null, tint = colors.muted)
            }
        }
    }
}
