package de.quarerix.kasse

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import java.util.UUID

class AppStore(application: Application) : AndroidViewModel(application) {

    private var syncing = false
    private val outbox = mutableStateListOf<OutboxEntry>()
    private val cart = mutableStateListOf<CartLine>()
    private val offlineLocal = mutableStateMapOf<String, List<OpenItem>>()
    private val api = ApiClient(application)

    /** Auftrag offline buchen: Küchenbon lokal drucken und in den Nachtrag stellen. */
    private suspend fun orderOffline(body: Map<String, Any>, t: String, lost: Boolean = false) {
        // The snapshot is taken before the cart is cleared below.
        val items = cart.toList()
        val offBody = body.toMutableMap()
        val printed = offlinePrintKitchen(t, printItems(items), takeaway)
        if (printed > 0) offBody["kitchen_printed"] = 1
        queueOffline("order", offBody, t, items)
        cart.clear(); takeaway = false
        val extra = if (printed > 0) L(" · {0} Bon(s) gedruckt", printed) else ""
        show(
            (if (lost) L("Keine Verbindung — offline gebucht")
            else L("Offline gebucht — wird nachgetragen")) + extra,
        )
    }

    /**
     * Formats in the device's default time zone, as "yyyy-MM-dd HH:mm:ss".
     */
    private fun localTime(ms: Long = System.currentTimeMillis()): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.GERMANY).format(java.util.Date(ms))

    private fun offlineBody(body: Map<String, Any>): Map<String, Any> {
        val b = body.toMutableMap()
        b["offline"] = 1
        b["client_time"] = localTime()
        b.remove("expect_v")
        device?.let { b["offline_device_id"] = it.id }
        staff?.let { b["offline_staff_id"] = it.id }
        return b
    }

    private fun queueOffline(action: String, body: Map<String, Any>, table: String, lines: List<CartLine>) {
        val items = lines.map {
            OpenItem(it.product.id, it.product.name, it.qty, it.unit, it.total,
                it.product.vatRate(isTogo(table), it.extras), it.comment, 0L, "item")
        }
        // An existing client_ref is kept, so the queued entry carries the same reference as the
        // body.
        val ref = body["client_ref"] as? String ?: UUID.randomUUID().toString()
        // Thekenbuchungen gehen ohne Positionen in den Nachtrag.
        val tOrNull = if (table == "Theke") emptyList<OpenItem>() else items
        outboxAdd(OutboxEntry(ref, action, offlineBody(body), System.currentTimeMillis(), 0, table, tOrNull))
        // Lokale Tischansicht nur für echte Tische, nicht für die Theke.
        if (table != "Theke") offlineLocal[table] = (offlineLocal[table] ?: emptyList()) + items
    }

    /**
     * Warteschlange abarbeiten, solange online. FIFO. Fehlertypen:
     * - Netz/5xx (retry=true) → stehenlassen, nächster Anlauf
     * - 401/429 → NICHT verwerfen
     * - übrige 4xx (abgelehnt) → verwerfen, laut warnen, serverseitig loggen
     * - sonstige Fehler → stehenlassen, nächster Anlauf
     */
    suspend fun replayOutbox() {
        // The syncing flag blocks overlapping runs. The finally block resets it on every exit,
        // early returns included.
        if (syncing || !online) return
        if (!lanJournal.hasPending && (outbox.isEmpty() || lanHoldReplay)) return
        syncing = true
        try {
            // Kassen-Journal hat Vorrang vor dem Cloud-Nachtrag.
            if (lanJournal.hasPending) {
                val journalDone = replayJournal()
                // Journal nicht komplett gesendet → Cloud-Outbox nicht anfassen.
                if (!journalDone) return
            }
            if (outbox.isEmpty() || lanHoldReplay) return
            while (outbox.isNotEmpty()) {
                val e = outbox[0]
                try {
                    val res = api.callRaw(e.action, e.body, PayResponse::class.java)
                    // The entry leaves the queue only after the call succeeds. On any failure it
                    // stays at the head, so later entries never overtake it and order is kept.
                    outbox.removeAt(0)
                    absorb(res.open, res.viewing)
                } catch (err: ApiError) {
                    when {
                        // For 401, 429, 5xx or retryable errors, the entry is kept with its
                        // attempt count raised, and the loop stops until the next run.
                        err.retry || err.status == 401 || err.status == 429 || err.status >= 500 -> {
                            e.attempts++; break
                        }
                        else -> { // abgelehnt → verwerfen, laut warnen
                            // A rejected entry is dropped so it cannot block the queue. The report
                            // below is best effort, and its failure is ignored.
                            outbox.removeAt(0)
                            show(L("Nachtrag abgelehnt: {0} — siehe Belege in der Verwaltung", err.message), true)
                            try {
                                api.callRaw("sync_error", mapOf(
                                    "orig_action" to e.action,
                                    "body" to ApiClient.gson.toJson(e.body),
                                    "error" to (err.message ?: ""),
                                    "client_time" to localTime(e.createdAt),
                                ), SimpleResponse::class.java)
                            } catch (_: Exception) {
                            }
                        }
                    }
                } catch (err: Exception) {
                    e.attempts++; break
                }
            }
            // Runs after a break too, so raised attempt counts are stored.
            persistOutbox()
            if (outbox.isEmpty()) {
                // Local offline table items are dropped only once every queued entry is gone.
                offlineLocal.clear()
                refresh(true)
            }
        } finally {
            syncing = false
        }
    }

    companion object
}
