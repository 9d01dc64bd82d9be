/*
 * Builds the voucher tab as two columns: on the left, the camera or the typed field starts a
 * lookup; on the right, the outcome is shown. The lookup helpers get the shared `result` state and
 * write the response into it. The result panels get the same state so their actions can replace
 * it. `selling` switches the right column to the sale form and takes priority over any result. A
 * camera read or a press on "Prüfen" clears it again.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reiter „Gutschein“: links Kamera und Code-Eingabe, rechts das Ergebnis — Gutschein (auf einen
 * Tisch einlösen, auch teilweise), Stempelkarte (stempeln, Prämie) — oder der Verkauf eines Gutscheins.
 */
@Composable
fun ScanView(store: AppStore) {
    // Coroutines launched here are cancelled when ScanView leaves composition.
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object, not a delegate, so the helpers and result panels can write to
    // it.
    val result = remember { mutableStateOf<ScanResponse?>(null) }
    // Only the typed check uses this flag. Camera reads never set it.
    val busy = remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var selling by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Title(L("Gutschein / Stempelkarte"))
            // Ein gelesener Code wird gleich geprüft.
            CameraScanner(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(CardRadius))) { c ->
                code = c; selling = false
                // This path does not touch busy, so a camera read can start while a typed check is
                // still running.
                scope.launch { scanIntoResult(store, c, result) }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                TLField(code, { code = it }, L("Code eintippen"), Modifier.weight(1f))
                // Whitespace-only input counts as blank, so the button stays disabled.
                TLButton(L("Prüfen"), full = false, enabled = code.isNotBlank() && !busy.value) {
                    busy.value = true; selling = false
                    // The code is trimmed before lookup. Nothing in this view resets busy; the
                    // helper receives it for that.
                    scope.launch { scanWithBusy(store, code.trim(), result, busy) }
                }
            }
            TLButton(L("Gutschein verkaufen"), kind = BtnKind.Secondary) { selling = true; result.value = null }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val r = result.value
            // Branch order matters: selling wins, then no result, then not found, then the stamp
            // card, and everything else is treated as a voucher.
            when {
                selling -> SellVoucherForm(store)
                r == null -> Unit
                // A null found counts as not found, because only true passes.
                r.found != true -> Headline(r.message ?: L("Code nicht gefunden."))
                r.kind == "stamp" -> StampResult(store, r, result, scope)
                else -> VoucherResult(store, r, result, scope)
            }
            // Resets the result and the typed code. The button is hidden in selling mode, even if
            // a late lookup has filled result.
            if (r != null && !selling) TLButton(L("Nochmal scannen"), kind = BtnKind.Outline) { result.value = null; code = "" }
        }
    }
}

/** Gutschein: Guthaben; einlösbar nur mit Rest auf einen Tisch mit offenen Positionen. */
@Composable
private fun VoucherResult(store: AppStore, r: ScanResponse, result: MutableState<ScanResponse?>, scope: CoroutineScope) {
    // A missing rest becomes 0, which hides the redeem controls below.
    val rest = r.rest ?: 0.0
    // Keyed on r.code, so amount and target reset when a different code is shown but survive new
    // responses for the same code.
    var amount by remember(r.code) { mutableStateOf("") }
    var target by remember(r.code) { mutableStateOf<String?>(null) }
    Headline(L("Gutschein · Guthaben {0}", eur(rest)))
    SubLine(listOfNotNull(r.code, r.label, r.recipient?.let { L("für {0}", it) }, r.expires?.let { L("bis ") + it })
        .joinToString(" · "))
    // Verbraucht: die Meldung des Servers, kein Einlösen.
    r.message?.let { Text(it, color = TL.danger) }
    // With no balance left or status "used", only the header lines and message stay visible.
    if (rest <= 0 || r.status == "used") return
    // The label promises that an empty amount means the full rest. The raw text goes to
    // redeemVoucher unparsed.
    TLField(amount, { amount = it }, L("Betrag (leer = {0})", eur(rest)), keyboard = KeyboardType.Decimal)
    val tables = store.open.keys.toList()
    SectionHeader(L("Einem Tisch zuweisen"), padded = false)
    if (tables.isEmpty()) Caption(L("Kein Tisch hat offene Positionen. Erst bestellen, dann den Gutschein einlösen."))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(tables) { t ->
            TLChip(shortTitle(t) + " · " + L("offen {0}", eur(store.openTotal(t))), on = t == target) { target = t }
        }
    }
    // Target is checked again against store.open. If that table has no open items any more, the
    // redeem button disappears even though target stays set.
    target?.takeIf { it in store.open }?.let { t ->
        Caption(L("Offen auf Tisch {0}: {1}", t, eur(store.openTotal(t))))
        TLButton(L("Auf Tisch {0} einlösen", t)) { scope.launch { redeemVoucher(store, r, amount, t) { result.value = it } } }
    }
}

/** Stempelkarte: Stand, Stempel und — sobald frei — die Prämie; gesperrte Karten nur anzeigen. */
@Composable
private fun StampResult(store: AppStore, r: ScanResponse, result: MutableState<ScanResponse?>, scope: CoroutineScope) {
    // Missing counts show as 0, for example "0 von 0".
    Headline(L("Stempelkarte · {0} von {1}", r.progress ?: 0, r.required ?: 0))
    SubLine(listOfNotNull(r.code, r.guest).joinToString(" · "))
    Caption(L("{0} gesamt · Prämie: {1}", r.stamps_total ?: 0, r.reward ?: ""))
    // A revoked card returns early, so neither the stamp nor the reward button appears.
    if (r.revoked == true) { Text(L("Karte gesperrt"), color = TL.danger); return }
    TLButton(L("+1 Stempel")) { scope.launch { stampCard(store, r) { result.value = it } } }
    // A null rewards_open counts as 0, so the button needs at least one open reward.
    if ((r.rewards_open ?: 0) > 0) TLButton(L("🎁 Prämie einlösen"), kind = BtnKind.Cash) {
        scope.launch { rewardCustomer(store, r) { result.value = it } }
    }
}

/** Gutschein verkaufen: wird als Position auf den gewählten Tisch gebucht und mit ihm kassiert. */
@Composable
private fun SellVoucherForm(store: AppStore) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val recipient = remember { mutableStateOf("") }
    val sender = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // A non-null value replaces the form with the confirmation.
    val sold = remember { mutableStateOf<VoucherSellResponse?>(null) }
    val busy = remember { mutableStateOf(false) }
    var amount by remember { mutableStateOf("") }
    var table by remember { mutableStateOf<String?>(null) }
    Headline(L("Gutschein verkaufen"))
    // The confirmation stays until the form leaves composition, which resets all remembered
    // fields.
    sold.value?.let { s ->
        Title(s.code ?: "")
        SubLine(L("{0} auf Tisch {1} gebucht — wird mit dem Tisch kassiert.", eur(s.amount ?: 0.0), s.tisch ?: ""))
        s.pdf_url?.let { url -> TLButton(L("Gutschein-PDF öffnen"), kind = BtnKind.Secondary) { openUrl(ctx, url) } }
        return
    }
    TLField(recipient.value, { recipient.value = it }, L("Für (Name, optional)"))
    TLField(sender.value, { sender.value = it }, L("Von (Käufer, optional)"))
    TLField(email.value, { email.value = it }, L("E-Mail für PDF-Versand (optional)"), keyboard = KeyboardType.Email)
    TLField(amount, { amount = it }, L("Betrag €"), keyboard = KeyboardType.Decimal)
    Caption(L("Betrag ab 1 €"))
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(store.tables.map { it.name }) { t -> TLChip(sessionLabel(t), on = t == table) { table = t } }
    }
    // The button needs a parsed amount of at least 1 and a chosen table. For example, 0.50 keeps
    // it disabled.
    val value = parseAmount(amount)
    TLButton(L("Auf Tisch buchen"), enabled = value >= 1 && table != null && !busy.value) {
        busy.value = true
        scope.launch { sellVoucher(store, value, table, recipient, sender, email, sold, busy) }
    }
}
