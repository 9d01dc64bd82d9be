package de.quarerix.kasse

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Reiter „Rufe“: offene Kellnerrufe mit „Erledigt“, darunter die heute erledigten.
 * Beim Öffnen werden beide Listen neu geladen.
 */
@Composable
fun CallsView(store: AppStore) {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { store.loadCalls() }
    val open = store.calls
    val done = store.callsDone
    LazyColumn(Modifier.fillMaxSize()) {
        item(content = openSectionHeader)
        itemsIndexed(open, key = { _, c -> c.id }) { i, c ->
            GroupRow(i, open.size, 64.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Headline(sessionLabel(c.table))
                        SubLine(callLabel(c) + " · " + hm(c.at))
                    }
                    TLButton(L("Erledigt"), small = true, full = false) { scope.launch { store.ackCall(c) } }
                }
            }
        }
        if (open.isEmpty()) item(content = noOpenCallsGroup)
        item(content = doneTodaySectionHeader)
        itemsIndexed(done, key = { _, c -> "d" + c.id }) { i, c ->
            GroupRow(i, done.size, 64.dp) {
                Column {
                    Headline(sessionLabel(c.table) + " · " + callLabel(c))
                    // „12:03 → erledigt 12:06 von Ben“
                    SubLine(hm(c.at) + L(" → erledigt ") + hm(c.done_at) +
                        (c.done_by?.let { L(" von {0}", it) } ?: ""))
                }
            }
        }
        if (done.isEmpty()) item(content = nothingDoneGroup)
    }
}

// Art des Rufs: „pay“ = der Tisch möchte zahlen, sonst ruft er das Service.
private fun callLabel(c: WaiterCall) = if (c.type == "pay") L("möchte zahlen") else L("ruft Service")
