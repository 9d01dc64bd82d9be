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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ===== Login =====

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
    val password = isPassword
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
            // The placeholder is drawn before the inner field, so the cursor stays on top while
            // the field is empty.
            inner()
        }
        if (password) {
            IconButton({ revealed = !revealed }, Modifier.size(48.dp)) {
                Icon(if (revealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (revealed) L("Passwort verbergen") else L("Passwort anzeigen"),
                    tint = colors.tertiary)
            }
        }
    }
}
