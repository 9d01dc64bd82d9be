package de.quarerix.kasse

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel

// This file shows part 14 of 20 of the class AppStore. This part holds the
// store's calls to the server for customers, receipts, storno, voids and
// print previews, plus the helpers that those calls use.
//
// Members used here and declared in other parts:
// var open: Map<String, OpenSession>
// val currentTable: String
// val alerts: PrintAlerts
// fun absorb(o: Map<String, OpenSession>, v: Map<String, Viewing>)
// fun closeTable()
// suspend fun loadReceipts()
// fun show(e: Exception)
// fun buzz(pattern: LongArray)
// fun show(m: String, bad: Boolean)
class AppStore(app: Application) : AndroidViewModel(app) {

    companion object

    private val cart: SnapshotStateList<CartLine> = mutableStateListOf()

    private val api = ApiClient(app)
    suspend fun customer(token: String, name: String, address: String, anlass: String, personen: String) = try {
        // Returns the response url, or null after showing the error.
        api.callRaw("customer", mapOf("token" to token, "name" to name, "address" to address, "anlass" to anlass, "personen" to personen), SimpleResponse::class.java).url
    } catch (e: Exception) {
        show(e)
        null
    }

    suspend fun printReceipt(token: String) {
        try {
            val r = api.callRaw("print_receipt", mapOf("token" to token), SimpleResponse::class.java)
            show(
                if ((r.printed ?: 0) > 0) L("Bon gedruckt") else L("Kein Drucker mit „Rechnungen drucken“")
            )
        } catch (e: Exception) {
            show(e)
        }
    }

    /** Storno eines Bons; mit lines nur Teilstorno. */
    suspend fun storno(r: Receipt, reason: String?, reopen: Boolean, lines: List<Map<String, Any>>? = null): Boolean = try {
        val body = mutableMapOf<String, Any?>("session_id" to r.id, "reason" to reason, "reopen" to (if (reopen) 1 else 0))
        // An empty list is treated like null, so it makes a full storno.
        if (!lines.isNullOrEmpty()) body["lines"] = lines
        val r2 = api.callRaw("storno", body, PayResponse::class.java)
        absorb(r2.open, r2.viewing)
        buzz(longArrayOf(0, 15, 40, 15))
        val part = !lines.isNullOrEmpty()
        show(
            (if (part) L("Teilstorno-Bon #") else L("Storno-Bon #")) + (r2.bon_no ?: 0) +
                (if (r2.signed == true) L(" · TSE-signiert") else "")
        )
        loadReceipts()
        true
    } catch (e: Exception) {
        show(e)
        false
    }

    fun getPrinterWarning(): String? {
        if (alerts.failed > 0) {
            val failed = alerts.failed
            // Failed prints take precedence; only one warning is ever returned.
            return if (failed > 1) L("{0} Bons nicht gedruckt", alerts.failed)
            else L("{0} Bon nicht gedruckt", alerts.failed)
        }
        if (alerts.queued_old > 0)
            return if (alerts.queued_old > 1) L("{0} Bons warten auf den Drucker", alerts.queued_old)
            else L("1 Bon wartet auf den Drucker")
        return null
    }

    /** Artikel-Storno einer Position. */
    suspend fun voidItem(table: String, it: OpenItem, qty: Int, reason: String?): Boolean {
        val s = open[table] ?: run { show(L("Tisch ist nicht (mehr) offen"), true); return false }
        val sid = s.id
        // The open-session check above runs first, so a closed table fails in demo mode too.
        if (ApiClient.demo) return demoVoid(table, it, qty)
        return try {
            val r = api.callRaw("void_item", mapOf("session_id" to sid, "order_id" to it.order_id,
                "pid" to it.pid, "unit" to it.unit, "memo" to it.memo, "qty" to qty, "reason" to reason), VoidResponse::class.java)
            absorb(r.open, r.viewing)
            buzz(longArrayOf(0, 25))
            show(L("Storniert") + (if ((r.bons ?: 0) > 0) L(" · Storno-Bon gedruckt") else ""))
            // A missing empty flag counts as not empty, so the table stays open.
            afterVoid(table, r.empty == true)
            true
        } catch (e: Exception) {
            show(e); false
        }
    }

    /** Leerer Tisch wird geschlossen, außer er ist gerade offen und der Warenkorb nicht leer. */
    private fun afterVoid(table: String, empty: Boolean) {
        // Closing is skipped only when the emptied table is the one being edited and its cart
        // still has lines, so unsent cart lines are kept.
        if (empty && (currentTable != table || cart.isEmpty())) closeTable()
    }

    /** Demo-Modus: Positionsmenge lokal senken, gestrichen wenn 0. */
    private fun demoVoid(table: String, it: OpenItem, qty: Int): Boolean {
        val s = open[table] ?: return false
        val items = s.items.mapNotNull { x ->
            if (x.order_id == it.order_id && x.pid == it.pid && x.memo == it.memo) {
                val left = x.qty - qty
                // A line whose remaining quantity is zero or less is dropped; otherwise its total
                // is recomputed, e.g. unit 3.5 with 3 left after voiding 1 gives 2 × 3.5 = 7.0.
                if (left > 0) x.copy(qty = left, total = x.unit * left) else null
            } else x
        }
        // With no lines left the table leaves open; otherwise the session total is the sum of the
        // remaining line totals.
        open = if (items.isEmpty()) open - table
        else open + (table to s.copy(items = items, total = items.sumOf { x -> x.total }))
        show(L("Storniert"))
        afterVoid(table, items.isEmpty())
        return true
    }

    /** Druckt eine Zwischenrechnung. */
    suspend fun printPreview(table: String) {
        val sid = open[table]?.id ?: run { show(L("Nichts offen"), true); return }
        try {
            val r = api.callRaw("print_preview", mapOf("session_id" to sid), SimpleResponse::class.java)
            show(if ((r.printed ?: 0) > 0) L("Zwischenrechnung gedruckt") else L("Kein Drucker"))
        } catch (e: Exception) {
            show(e)
        }
    }

}
