package de.quarerix.kasse

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Reiter „Bestellungen“: offene Tische (Antippen öffnet, lang drücken öffnet zum Zahlen) und die Belege von heute. */
@Composable
fun OrdersView(store: AppStore) {
    val sel = remember { mutableStateOf<Receipt?>(null) }
    val storno = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { store.loadReceipts() }
    val openNames = (store.open.keys + store.offlineLocal.keys).distinct()
    val receipts = store.receipts
    LazyColumn(Modifier.fillMaxSize(), contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 16.dp)) {
        item { Title(if (store.isCounterMode) L("Offene Bestellungen") else L("Offene Tische"), Modifier.padding(start = 16.dp, top = 16.dp)) }
        item { SectionHeader(L("Offen · {0}", openNames.size)) }
        items(openNames.size, key = OrdersViewOpenNamesKey({ _, t -> t!! }, openNames), contentType = OrdersViewOpenNamesContentType(openNames)) { i ->
            OrdersViewOpenNameItem(openNames, openNames, store)(this, i)
        }
        if (openNames.isEmpty()) item(content = noOpenTableCaption)
        item { SectionHeader(L("Bezahlt · {0}", receipts.size)) }
        items(receipts.size, key = OrdersViewReceiptKey({ _, r -> (r as Receipt).id }, receipts), contentType = OrdersViewReceiptContentType(receipts)) { i ->
            OrdersViewReceiptItem(receipts, store, sel)(this, i)
        }
        if (receipts.isEmpty()) item(content = noReceiptsTodayCaption)
    }
    sel.value?.let { r ->
        // Der Beleg-Token steht als t in der bon_url.
        val token = Uri.parse(r.bon_url).getQueryParameter("t").orEmpty()
        ReceiptScreen(
            store, L("Bon #{0} · {1}", r.bon_no, sessionLabel(r.tisch)), r.bon_url, token,
            onStorno = if (r.storno || r.storniert) null else ({ storno.value = true }),
            onClose = { sel.value = null },
        )
        if (storno.value) StornoDialog(store, r) { done -> storno.value = false; if (done) sel.value = null }
    }
}

/** Zeile eines Belegs: Nummer, Tisch, Uhrzeit, Zahlart, Betrag; Storno-Stand angehängt. */
@Composable
fun ReceiptRow(r: Receipt) {
    val tl = TL
    val mark = when {
        r.storno -> L(" · Storno")
        r.storniert -> L(" · storniert")
        r.partial -> L(" · Teil")
        else -> ""
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(L("Bon #{0} · {1} · {2}", r.bon_no, sessionLabel(r.tisch), hm(r.paid_at)) + mark,
                color = if (r.storniert) tl.secondary else tl.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Caption(listOfNotNull(r.payment_label, r.staff).joinToString(" · "))
        }
        Text(eur(r.total), color = tl.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Storno eines Belegs: ganz oder einzelne Positionen mit Menge; auf Wunsch wieder auf den Tisch. */
@Composable
private fun StornoDialog(store: AppStore, r: Receipt, close: (Boolean) -> Unit) {
    val tl = TL
    val scope = rememberCoroutineScope()
    val reason = remember { mutableStateOf<String?>(null) }
    val partial = remember { mutableStateOf(false) }
    val reopen = remember { mutableStateOf(false) }
    val qty = remember { mutableStateMapOf<Int, Int>() }
    val items = r.items.orEmpty()
    val lines = items.indices.filter { (qty[it] ?: 0) > 0 }.map { i ->
        val l = items[i]
        mapOf<String, Any>("order_id" to l.order_id, "pid" to l.pid, "unit" to l.unit, "memo" to l.memo, "qty" to qty[i]!!)
    }
    TLAlert(
        onDismiss = { close(false) },
        title = L("Bon #{0} · {1}", r.bon_no, sessionLabel(r.tisch)),
        confirm = if (partial.value) L("Teilstorno buchen") else L("Bon stornieren"),
        onConfirm = { scope.launch { if (store.storno(r, reason.value, reopen.value, if (partial.value) lines else null)) close(true) } },
        confirmColor = tl.danger, confirmEnabled = !partial.value || lines.isNotEmpty(),
        text = L("Es entsteht ein Stornobeleg mit negativen Beträgen (eigene Bon-Nr., TSE-signiert). Der Betrag ist dem Gast zu erstatten."),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            store.cfg.storno_reasons.take(4).forEach { s -> TLChip(s, on = reason.value == s, height = 36.dp) { reason.value = s } }
        }
        CheckRow(L("Nur einzelne Positionen (Teilstorno)"), partial.value) { partial.value = it }
        if (partial.value) {
            items.forEachIndexed { i, l ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${l.qty}× ${l.name}", Modifier.weight(1f), color = tl.ink, fontSize = 15.sp)
                    TextButton(onClick = { qty[i] = ((qty[i] ?: 0) - 1).coerceAtLeast(0) }, content = minusLabel)
                    Text("${qty[i] ?: 0}", color = tl.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { qty[i] = ((qty[i] ?: 0) + 1).coerceAtMost(l.qty) }, content = plusLabel)
                }
            }
            if (lines.isEmpty()) Caption(L("Mindestens eine Position mit Menge wählen"))
        }
        CheckRow(L("Positionen wieder auf den Tisch legen"), reopen.value) { reopen.value = it }
    }
}

@Composable
private fun CheckRow(text: String, on: Boolean, set: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(on, onValueChange = set), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(on, null)
        Text(text, color = TL.ink, fontSize = 15.sp)
    }
}
