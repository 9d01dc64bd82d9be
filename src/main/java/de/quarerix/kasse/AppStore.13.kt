package de.quarerix.kasse

import androidx.lifecycle.AndroidViewModel

class AppStore(application: android.app.Application) : AndroidViewModel(application) {
    private lateinit var api: ApiClient

    private lateinit var offlineLocal: androidx.compose.runtime.snapshots.SnapshotStateMap<String, List<OpenItem>>

    /**
     * Offline payment: custom methods are refused with null; otherwise it prints locally, queues
     * the pay in the outbox and drops the table's open state, returning a local PayResponse marked
     * outboxed.
     */
    private suspend fun payGoOffline(method: PayMethod, store: AppStore, s: String, info: DiscountInfo?, map: MutableMap<String, Any?>, selection: SplitSelection?, s1: String): PayResponse? {
        var print_count = 0

        if (method is PayMethod.Custom) {
            store.show(L("Keine Verbindung — eigene Zahlarten nur online"), true)
            return null
        }else{
        // Receipt print plus pay intent in the local outbox.
        val open = store.openTotal(s);
        // The discount applies to the discount base of the open items, not to the open total.
        val discount = if (info != null) info.amountFor(store.discountBaseOf(store.openItems(s))) else 0.0
        val amount = open - discount
        // The sent amount includes the tip, the returned local amount does too, open_total carries
        // neither. Example: open 50.0, discount 5.0, tip 2.0 gives amount 47.0 and a sent amount
        // of 49.0.
        map["amount"] = amount + (selection?.tip ?: 0.0)
        map["open_total"] = open
        val items = printItemsOpen(store, store.openItems(s))
        val tip = selection?.tip ?: 0.0
        val isCash = method is PayMethod.Cash
        val tag = info?.let { "Rabatt ${it.name}${if (it.percent != null) " (" + it.short + ")" else ""}" } ?: ""
        print_count = offlinePrintReceipt(store, s, items, tip, isCash, discount, tag)
        if (print_count > 0) {
            // Set only when at least one receipt printed; this must happen before the body is
            // built below so the outbox entry carries the flag.
            map["receipt_printed"] = 1
            store.show(L("Offline kassiert · Beleg gedruckt"))
        }
        val entry = OutboxEntry(s1, "pay", store.offlineBody(map), System.currentTimeMillis(), 0, s, emptyList())
            store.outboxAdd(entry)
            // Removing local items and the open session makes the table read as settled before the
            // outbox is sent.
            store.offlineLocal.remove(s)
            store.open = store.open - s
            return PayResponse(ok = true, result = print_count, outboxed = true, amount = amount + (selection?.tip ?: 0.0), tip = selection?.tip, discount = discount, rabatt_name = info?.name, hasTSE = store.hasTSE, partial = false, remaining = 0.0, message = L("offline"))
        }
    }

    suspend fun instantStatus(iid: Long): PayResponse? = try {
        val int = api.callRaw("instant_status", mapOf<String, Any?>("iid" to iid), PayResponse::class.java) as PayResponse
        // Table state is taken over only for a paid result; unpaid responses leave local state
        // unchanged.
        if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick() }
        int
    } catch (_: Exception) { null }

    /** Cancels an instant payment; the response is returned only if it was already paid. */
    suspend fun instantCancel(iid: Long): PayResponse? = try {
        val int = api.callRaw("instant_cancel", mapOf<String, Any?>("iid" to iid), PayResponse::class.java) as PayResponse
        if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick(); int } else null
    } catch (_: Exception) { null }

    /** Confirms an instant payment; shows a message when it was not booked. */
    suspend fun instantConfirm(iid: Long): PayResponse? {
        return try {
            val int = api.callRaw("instant_confirm", mapOf<String, Any?>("iid" to iid), PayResponse::class.java) as PayResponse
            if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick(); int } else {
                show(L("Nicht gebucht") + " (${int.status ?: "?"})", true); null
            }
        } catch (e: Exception) { show(e); null }
    }

    /** Fetches the status of a SumUp checkout and takes over the returned table state. */
    suspend fun sumupStatus(ctid: String): PayResponse? {
        return try {
            val int = api.callRaw("sumup_status", mapOf<String, Any?>("ctid" to ctid), PayResponse::class.java) as PayResponse
            // Unlike the instant calls, the table state is taken over even when not paid.
            absorb(int.open, int.viewing)
            if (int.paid == true) PrintStation.kick()
            int
        } catch (_: Exception) { null }
    }

    /** Cancels a SumUp checkout; the response is returned only if it was already paid. */
    suspend fun sumupCancel(ctid: String): PayResponse? = try {
        val int = api.callRaw("sumup_cancel", mapOf<String, Any?>("ctid" to ctid), PayResponse::class.java) as PayResponse
        if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick(); int } else null
    } catch (_: Exception) { null }

    suspend fun move(target: String): Boolean {
        // Without a current table or an open session there is nothing to move.
        val from = currentTable ?: return false
        val session_id = open[from]?.id ?: return false
        return try {
            val int = api.callRaw("move", mapOf<String, Any?>(
                "session_id" to session_id, "target" to target), SimpleResponse::class.java) as SimpleResponse
            absorb(int.open, int.viewing)
            currentTable = target
            show(
                if (int.merged == true) ""+L("Zusammengelegt auf Tisch {0}", target)+""
                else ""+L("Umgebucht auf Tisch {0}", target)+""
            )
            true
        } catch (e: Exception) { show(e); false }
    }

}
