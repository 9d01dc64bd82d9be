/*
 * Shows a round button with the current language; tapping it opens a dropdown with German and
 * English entries. Choosing an entry closes the menu and passes the code and the Android context
 * to I18n.set. The only local state is the open flag; the button text and the check mark are both
 * read from I18n.lang.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// Kleine UI-Bausteine
// ---------------------------------------------------------------------------

@Composable
fun LangMenu(compact: Boolean = false) {
    // Sprachwahl (de/en); kompakt zeigt nur den Sprachcode.
    val colors = TL
    // Read here because a CompositionLocal can only be read during composition, and the click
    // lambda that uses it runs later.
    val context = LocalContext.current
    // Kept across recompositions by remember; the button sets it to true, and both dismissal and a
    // selection reset it.
    var open by remember { mutableStateOf(false) }
    // The Box is the parent, so the DropdownMenu opens next to the button.
    Box {
        // The min height keeps a 44dp touch target, and the semantics label is needed because the
        // icon has a null content description.
        Surface(
            onClick = { open = true },
            shape = CircleShape,
            color = colors.fill,
            modifier = Modifier
                .heightIn(min = 44.dp)
                .semantics { contentDescription = L("Sprache") },
        ) {
            Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Language, null, tint = colors.ink, modifier = Modifier.size(18.dp))
                // In compact mode "en" shows as "EN". Otherwise any code other than "en" shows as
                // "Deutsch".
                Text(if (compact) I18n.lang.uppercase()
                     else (if (I18n.lang == "en") "English" else "Deutsch"),
                    fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = colors.ink)
            }
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The check mark appears only where the code equals I18n.lang exactly, so any other
            // value marks neither entry.
            listOf("de" to "Deutsch", "en" to "English").forEach { (code, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    trailingIcon = {
                        if (I18n.lang == code) Icon(Icons.Default.Check, null, tint = colors.highlight)
                    },
                    onClick = { open = false; I18n.set(context, code) },
                )
            }
        }
    }
}
