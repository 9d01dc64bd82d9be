package de.quarerix.kasse

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.util.UUID

// This file holds one part of the AppStore class: the payment flow, which builds the
// payment request from the current table, discount and split selection, then sends it
// online or hands it to the offline path. The members used here that other parts declare:
//   fun getOnline(): Boolean
//   fun getOpen(): Map<String, OpenSession>
//   fun getCurrentTable(): String?
//   fun discount(id: Int?): DiscountInfo?
//   fun absorb(o: Map<String, OpenSession>, v: Map<String, Viewing>)
//   fun openTotal(t: String): Double
//   private suspend fun payGoOffline(method: PayMethod, store: AppStore, s: String, info: DiscountInfo?, map: MutableMap<String, Any?>, selection: SplitSelection?, s1: String): PayResponse?
//   fun show(e: Exception)
class AppStore(app: Application) : AndroidViewModel(app) {

    private val api = ApiClient()

    /** Offline-Puffer: lokal gehaltene Positionen je Tisch. */
    private val offlineLocal = mutableStateMapOf<String, List<OpenItem>>()

    suspend fun pay(method: PayMethod, split: SplitSelection?, discountId: Int? = null): PayResponse? {
        val table = currentTable ?: return null
        val disc = discount(discountId)
        // Random client reference identifying this payment request.
        val clientRef = "p-" + UUID.randomUUID().toString().lowercase()
        // With no open session for the table, session_id is sent as 0.
        val call = mutableMapOf<String, Any?>(
            "session_id" to (open[table]?.id ?: 0L),
            "tisch" to table,
            "client_ref" to clientRef,
        )
        if (disc != null) call["discount_id"] = disc.id
        if (split != null) {
            call["split"] = mapOf(
                "mode" to split.mode,
                "lines" to split.lines?.map { line ->
                    mapOf(
                        "order_id" to line.order_id,
                        "pid" to line.pid,
                        "unit" to line.unit,
                        "memo" to line.memo,
                        "qty" to line.qty,
                    )
                },
                "amount" to split.amount,
                "tip" to split.tip,
            )
        }
        return when (method) {
            is PayMethod.Cash, is PayMethod.CardManual, is PayMethod.Custom -> {
                call["payment_type"] = method.code
                // expect_v is left out when the table has no session or its v is null.
                open[table]?.v?.let { call["expect_v"] = it }
                // Offline, or the table only exists locally: take the offline path.
                val offline = !online || (open[table] == null && offlineLocal[table] != null)
                if (!offline) return try {
                    val resp = api.callRaw("pay", call, PayResponse::class.java)
                    // Only this online path merges the returned open and viewing state into the
                    // store.
                    absorb(resp.open, resp.viewing)
                    resp
                } catch (_: IOException) {
                    // Network failure: fall back to the offline path with the same client reference.
                    payGoOffline(method, this, table, disc, call, split, clientRef)
                } catch (e: Exception) {
                    // Failures other than IOException do not go offline; they are shown and the
                    // payment returns null.
                    show(e)
                    null
                }
                payGoOffline(method, this, table, disc, call, split, clientRef)
            }

            is PayMethod.Terminal, is PayMethod.Instant -> {
                if (method is PayMethod.Terminal) call["terminal_id"] = method.id
                open[table]?.v?.let { call["expect_v"] = it }
                // Item splits sum unit times qty over the lines. Amount splits use the given
                // amount. A missing lines list or amount counts as 0.0. Without a split mode, the
                // table's whole open total is charged.
                val resolvedTotal = when (split?.mode) {
                    "items" -> split.lines?.sumOf { it.unit * it.qty } ?: 0.0
                    "amount" -> split.amount ?: 0.0
                    else -> openTotal(table)
                }
                // The discount is taken from the resolved total, and the tip is added after it, so
                // the tip is never discounted. If the total is 50.0 and amountFor(50.0) returns
                // 5.0, a 3.0 tip gives an amount of 48.0.
                val base = resolvedTotal - (disc?.amountFor(resolvedTotal) ?: 0.0)
                call["amount"] = (split?.tip ?: 0.0) + base
                val entry = if (method is PayMethod.Terminal) "sumup_start" else "instant_start"
                // This path has no offline fallback: any failure, network errors included, is
                // shown and yields null.
                try {
                    api.callRaw(entry, call, PayResponse::class.java)
                } catch (e: Exception) {
                    show(e)
                    null
                }
            }
        }
    }
}
