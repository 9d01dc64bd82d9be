package de.quarerix.kasse

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// Suspending server calls for sold-out toggles, cash drawer moves, day reports
// and receipt loading.
class AppStore(app: Application, private val api: ApiClient) : AndroidViewModel(app) {
    var menuVersion: Int = 0
        private set

    // ── Ausverkauft ────────────────────────────────────────────────
    suspend fun setSoldOut(p: Product, on: Boolean) {
        try {
            val r = api.callRaw("sold_out", mapOf("pid" to p.id, "on" to if (on) 1 else 0), SoldOutResponse::class.java)
            buzz(longArrayOf(0, 25))
            // The message follows the sold_out value the server returns, not the requested one; a
            // missing value reads as available.
            show(if ((r.sold_out ?: 0) == 1) L("{0} ist ausverkauft", p.name) else L("{0} wieder verfügbar", p.name))
            reloadMenu()
            // menuVersion changes only when the server sends a version; otherwise the old value
            // stays.
            r.menu_version?.let { menuVersion = it }
        } catch (e: Exception) { show(e) }
    }

    // ── Kassenbuch ─────────────────────────────────────────────────
    suspend fun cashStatus(): CashStatus? = try {
        api.callRaw("cash_status", emptyMap(), CashStatusResponse::class.java).status
    } catch (e: Exception) { show(e); null }

    /**
     * Errors are shown and give null instead of being thrown.
     */
    suspend fun cashMove(kind: String, amount: Double, reason: String, note: String): CashStatus? {
        return try {
            val r = api.callRaw("cash_move", mapOf("kind" to kind, "amount" to amount, "reason" to reason, "note" to note),
                CashStatusResponse::class.java)
            buzz(longArrayOf(0, 25))
            val label = if (kind == "in") L("Einlage") else L("Entnahme")
            show("$label" + L(" gebucht · ") + eur(amount))
            r.status
        } catch (e: Exception) { show(e); null }
    }

    // ── Z-Bon / Tagesabschluss / Ich-Abrechnung ────────────────────
    suspend fun dayReport(date: String?, print: Boolean = false): DayReport? {
        return try {
            // Date and print are sent only when given, so a null date or print = false leaves the
            // key out.
            val p = mutableMapOf<String, Any>(); if (date != null) p["date"] = date; if (print) p["print"] = 1
            val r = api.callRaw("day_report", p, DayReport::class.java)
            // printed = 0 shows the no-printer notice as an error.
            if (print) show(if (r.printed > 0) LL("Bericht gedruckt","Report printed") else L("Kein Drucker mit „Rechnungen drucken“"), bad = r.printed == 0)
            r
        } catch (e: Exception) { show(e); null }
    }

    suspend fun dayClose(date: String, counted: Double?, lift: Double, note: String, print: Boolean): DayReport? {
        return try {
            val p = mutableMapOf<String, Any>("date" to date, "lift" to lift, "note" to note, "print" to if (print) 1 else 0)
            // A null count leaves "counted" out rather than sending zero.
            if (counted != null) p["counted"] = counted
            val r = api.callRaw("day_close", p, DayReport::class.java)
            buzz(longArrayOf(0, 25))
            show(LL("Tagesabschluss Z-Nr. ${r.z_new ?: 0} erstellt","Day closed, Z no. ${r.z_new ?: 0}")
                + if (r.printed > 0) LL(" · Z-Bon gedruckt"," · Z slip printed") else "")
            r
        } catch (e: Exception) { show(e); null }
    }

    suspend fun myReport(print: Boolean): MyReportResponse? = try {
        val p = if (print) mapOf("print" to 1) else emptyMap()
        val r = api.callRaw("my_report", p, MyReportResponse::class.java)
        if (print) show(if (r.printed > 0) L("Abrechnung gedruckt") else L("Kein Drucker mit „Rechnungen drucken“"), bad = r.printed == 0)
        r
    } catch (e: Exception) { show(e); null }

    // ── Belege ─────────────────────────────────────────────────────
    suspend fun loadReceipts() {
        try {
            val r = api.callRaw("receipts", emptyMap(), ReceiptsResponse::class.java)
            // A missing receipts list becomes empty; on failure the previous list stays.
            receipts = r.receipts ?: emptyList()
        } catch (e: Exception) { show(e) }
    }
}
