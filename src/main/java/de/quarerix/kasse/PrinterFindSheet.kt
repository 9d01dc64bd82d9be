/*
 * Lets the user find a network receipt printer and add it. PrinterFindSheet runs
 * PrinterFinder.search in a coroutine, merges each reported printer into a state list by host and
 * shows done/total progress. It also accepts a typed host, which is used with port 9100. Tapping a
 * card or the manual button stores a FoundPrinter in `adding`, and that opens PrinterAddDialog
 * over the sheet. The dialog passes its state objects to addPrinterAndTestBon, which saves the
 * printer, prints a test receipt and reports the outcome. onDone(true) closes the whole sheet,
 * while cancel only clears `adding`, so the scan results stay.
 */
package de.quarerix.kasse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/// Scans the network for receipt printers (Bonjour and port 9100) and lets the user add one.
/// The discovery itself lives in `PrinterFinder`.
@Composable
fun PrinterFindSheet(store: AppStore, close: () -> Unit) {
    val tl = TL
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val found = remember { mutableStateListOf<FoundPrinter>() }
    var running by remember { mutableStateOf(false) }
    // Holds (done, total) as reported by the search callback. 0 to 0 means no total is known yet,
    // so the status line shows the message without numbers.
    var progress by remember { mutableStateOf(0 to 0) }
    // While this is non-null the add dialog at the end of the sheet is shown. Setting it back to
    // null removes the dialog.
    var adding by remember { mutableStateOf<FoundPrinter?>(null) }
    var manual by remember { mutableStateOf("") }
    // Printers that are already set up, keyed by host.
    val existing = store.printerList.associateBy { it.host }

    fun start() {
        // This guard stops a second search from writing into the same list while one is running.
        // The retry button is also disabled during a search.
        if (running) return
        // Resetting before the launch makes a rescan start from an empty list and an empty
        // progress display.
        found.clear(); progress = 0 to 0; running = true
        // The search runs in the composition's scope, so it is cancelled when the sheet leaves the
        // screen.
        scope.launch {
            try {
                PrinterFinder.search(ctx, { p ->
                    // Keep one entry per host; a named result replaces an unnamed one.
                    val i = found.indexOfFirst { it.host == p.host }
                    when {
                        i < 0 -> found.add(p)
                        found[i].name == null && p.name != null -> found[i] = p
                    }
                }, { d, t ->
                    progress = d to t
                })
            } catch (e: CancellationException) { throw e } catch (e: Exception) { store.show(e) }
            // Reached after a finished search or a shown error, but not after cancellation,
            // because the rethrow skips this line.
            running = false
        }
    }
    // The Unit key runs this once when the sheet enters composition, so the scan starts by itself
    // and recomposition does not restart it.
    LaunchedEffect(Unit) { start() }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        .padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Title(L("Drucker suchen"), Modifier.weight(1f))
            TextButton(close) { Text(L("Fertig"), color = tl.secondary) }
        }
        Caption(L("Sucht Bondrucker im Netzwerk dieser Kasse (Bonjour und Port 9100). "
            + "Der Drucker muss eingeschaltet und im selben WLAN oder LAN sein."))

        if (running) Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(20.dp), color = tl.highlight, strokeWidth = 2.dp)
            // With progress 37 to 254 this reads "37 von 254 Adressen".
            Text(if (progress.second > 0)
                    L("Suche läuft … {0} von {1} Adressen", progress.first, progress.second)
                else L("Suche läuft …"),
                color = tl.secondary, fontSize = 15.sp)
        }

        found.forEach { p ->
            val info = existing[p.host]
            TLCard(Modifier.fillMaxWidth(), Radius) {
                Row(Modifier.fillMaxWidth()
                    .clickable(enabled = info == null) {
                        adding = p }
                    .padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.name ?: L("Bondrucker"), color = tl.ink,
                            fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                        Caption("${p.host}:${p.port}"
                            + if (p.source == "mdns") " · Bonjour" else "")
                    }
                    if (info != null) {
                        Caption(L("Eingerichtet als \u201e{0}\u201c", info.name))
                    } else Icon(Icons.Default.ChevronRight, null, tint = tl.tertiary)
                }
            }
        }

        // The empty hint appears only after a finished scan, not while results may still arrive.
        if (!running && found.isEmpty()) {
            Caption(L("Nichts gefunden. Drucker eingeschaltet? Gleiches Netzwerk? "
                + "Sonst die IP vom Statusbon (FEED-Taste beim Einschalten gedrückt halten) unten eintragen."))
        }
        TLButton((if (running) L("Suche läuft …") else L("Erneut suchen")),
            kind = BtnKind.Outline, enabled = !running, icon = { Icon(Icons.Default.Refresh, null) },
            onClick = { start() })

        Caption(L("ODER IP-ADRESSE EINGEBEN"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(manual, { manual = it }, placeholder = { Text("192.168.1.50") },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri), singleLine = true)
            val ok = manual.trim().matches(Regex("^[0-9a-zA-Z.\\-]{3,80}$"))
            TLButton(L("Weiter"), enabled = ok) {
                // Manual entries always use port 9100 and no name, so the dialog falls back to its
                // default name.
                adding = FoundPrinter(manual.trim(), 9100, null, "manual")
            }
        }
    }
    adding?.let { f ->
        PrinterAddDialog(store, f, onDone = { ok -> adding = null; if (ok) close() },
            onCancel = { adding = null })
    }
}

/// Sets up one found printer: prefilled name, paper width and what it prints.
@Composable
fun PrinterAddDialog(store: AppStore, f: FoundPrinter, onDone: (Boolean) -> Unit,
                     onCancel: () -> Unit) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // A found name is cut to 60 characters, the same limit the text field enforces while typing.
    val nameState = remember { mutableStateOf(f.name?.take(60) ?: L("Küche")) }
    // The state holders are kept as objects because addPrinterAndTestBon reads their values and
    // must reset busy after the coroutine finishes.
    var name by nameState
    // 42 and 32 are the characters per line for the 80 mm and 58 mm choices; the printer is saved with that width.
    val colsState = remember { mutableIntStateOf(42) }
    var cols by colsState
    val kitchenState = remember { mutableStateOf(true) }
    var kitchen by kitchenState
    // Receipts start checked only when no existing printer prints receipts. With an empty printer
    // list `all` is true, so a first printer defaults to receipts.
    val receiptsState = remember { mutableStateOf(store.printerList.all { !it.print_receipts }) }
    var receipts by receiptsState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // While an add is running, tapping outside does nothing, so the dialog cannot vanish mid-save.
    AlertDialog(onDismissRequest = { if (!busy) onCancel() },
        title = { Text(L("Drucker anlegen"), color = tl.ink) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Caption("${f.host}:${f.port}")
                OutlinedTextField(name, { name = it.take(60) }, label = { Text(L("Name")) }, singleLine = true,
                    modifier = Modifier.fillMaxWidth())
                Caption(L("PAPIERBREITE"))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TLChip(L("80 mm"), on = cols == 42,
                        onClick = { cols = 42 }, modifier = Modifier.weight(1f))
                    TLChip(L("58 mm"), on = cols == 32,
                        onClick = { cols = 32 }, modifier = Modifier.weight(1f))
                }
                Caption(L("{0} Zeichen je Zeile", cols))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(kitchen, { kitchen = it })
                    Text(L("Küchen- und Bar-Bons"), color = tl.ink)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(receipts, { receipts = it })
                    Text(L("Rechnungen und Belege"), color = tl.ink)
                }
                Caption(L("Artikelgruppen ordnest du danach in der Verwaltung unter "
                    + "Einstellungen › Drucker zu."))
            }
        },
        confirmButton = {
            TLButton(if (busy) L("Lege an …") else L("Anlegen & Testbon"),
                enabled = !busy && name.isNotBlank(),
                onClick = {
                    busy = true
                    scope.launch {
                        // Print a test receipt right away; a failure is shown but the printer stays set up.
                        addPrinterAndTestBon(store, f, onDone, nameState, colsState, kitchenState, receiptsState, busyState)
                    }
                })
        },
        dismissButton = { TextButton(onCancel, enabled = !busy) {
            Text(L("Abbrechen"), color = tl.secondary) } },
        containerColor = tl.panel)
}

/** Legt den gefundenen Drucker an und druckt sofort einen Testbon. */
internal suspend fun addPrinterAndTestBon(
    store: AppStore,
    printer: FoundPrinter,
    onDone: (Boolean) -> Unit,
    name: MutableState<String>,
    width: MutableIntState,
    bons: MutableState<Boolean>,
    receipts: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // The kitchen checkbox is passed as the bons flag, and the receipts checkbox as the receipts
    // flag.
    val added = store.addPrinter(
        name.value.trim(),
        printer.host,
        printer.port,
        width.intValue,
        bons.value,
        receipts.value,
    )
    // A null result ends here. busy is cleared so the user can retry, the dialog stays open, and
    // onDone is not called.
    if (added == null) { busy.value = false; return }
    val printed = store.printTestBon(added)
    // The second argument is true when the test print failed, and the message then names host:port
    // so the user can check the address.
    store.show(
        if (printed) L("Drucker „{0}“ angelegt — Testbon gedruckt", added.name)
        else L("Drucker „{0}“ angelegt — Testbon kam nicht an ({1})", added.name, "${added.host}:${added.port}"),
        !printed,
    )
    // busy is cleared before onDone(true), and onDone runs even when the test print failed,
    // because the printer is saved either way.
    busy.value = false
    onDone(true)
}
