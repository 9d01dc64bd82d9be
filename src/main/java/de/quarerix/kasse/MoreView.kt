package de.quarerix.kasse

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Reiter „Mehr“: Sprache, Mitarbeiter abmelden und Gerät vom Betrieb trennen. */
@Composable
fun MoreView(store: AppStore) {
    val tl = TL
    val scope = rememberCoroutineScope()
    var disconnect by remember { mutableStateOf(false) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { SectionHeader(L("SPRACHE")) }
        item { LangSwitch(dark = false, modifier = Modifier.padding(horizontal = 16.dp)) }
        item { SectionHeader(L("Gerät")) }
        item {
            GroupRow(0, 2, onClick = { scope.launch { MoreSheetLogoutStaffJob(store).run() } }) {
                Text(L("Abmelden"), color = tl.highlight)
            }
        }
        item { GroupRow(1, 2, onClick = { disconnect = true }) { Text(L("Gerät trennen"), color = tl.danger) } }
    }
    // Trennen erst nach Rückfrage; der Dialog schließt, bevor die Abmeldung läuft.
    if (disconnect) AlertDialog(
        onDismissRequest = { disconnect = false },
        title = disconnectQuestion,
        text = disconnectWarning,
        confirmButton = {
            TextButton(onClick = { disconnect = false; scope.launch { MoreSheetLogoutDeviceJob(store).run() } }) {
                Text(L("Gerät trennen"), color = tl.danger)
            }
        },
        dismissButton = { TextButton(onClick = { disconnect = false }, content = cancelLabel3) },
    )
}
