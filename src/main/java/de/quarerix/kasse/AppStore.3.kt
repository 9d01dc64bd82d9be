package de.quarerix.kasse

import android.app.Application
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.launch

class AppStore(
    application: Application,
    private val api: ApiClient,
    private val cart: SnapshotStateList<CartLine>,
) : AndroidViewModel(application) {

    // ════════════════════════════════════════════════════════════════════
    // Kasse: Theken-Mitnahme — kassiert sofort und druckt sofort
    // ════════════════════════════════════════════════════════════════════

    // Bar, Karte manuell und eigene Zahlarten gehen ohne Verbindung über die
    // lokalen Drucker (eigene Zahlarten nur online). Terminal und Instant
    // parken die Bestellung, wenn der Aufruf scheitert.
    suspend fun counterPay(method: PayMethod, tip: Double, discountId: Int?): PayResponse? {
        // An empty cart returns null without sending a request or touching the cart.
        if (cart.isEmpty()) return null
        val items = cartItems()
        // Rabatt auf die Rabattbasis des Warenkorbs.
        val disc = discount(discountId)
        val discountSum = disc?.amountFor(discountBase()) ?: 0.0
        // A new reference is created on each call and is the key of the outbox entry, so a later
        // resend carries the same reference the server would have seen.
        val clientRef = "c-" + UUID.randomUUID().toString().lowercase()
        val body = mutableMapOf<String, Any?>(
            "items" to items, "takeaway" to (if (takeaway) 1 else 0),
            "client_ref" to clientRef, "tip" to tip
        ).apply { disc?.let { put("discount_id", it.id) } }
        return when (method) {
            is PayMethod.Instant -> {
                body["payment_type"] = "instant"
                val r = try { api.callRaw("counter_pay", body, PayResponse::class.java) }
                    catch (e: Exception) { show(e); counterParked(); return null }
                // This also parks the order when the server answered but applying the response
                // fails, so callers get null either way.
                try { absorb(r.open, r.viewing) } catch (e: Exception) {
                    show(e); counterParked(); return null
                }
                r
            }
            is PayMethod.Terminal -> {
                body["payment_type"] = "terminal"
                body["terminal_id"] = method.id
                // The tip argument is never sent for terminal payments; it is always 0.0 here.
                body["tip"] = 0.0
                val r = try { api.callRaw("counter_pay", body, PayResponse::class.java) }
                    catch (e: Exception) { show(e); counterParked(); return null }
                try { absorb(r.open, r.viewing) } catch (e: Exception) {
                    show(e); counterParked(); return null
                }
                r
            }
            is PayMethod.Cash, is PayMethod.CardManual, is PayMethod.Custom -> {
                body["payment_type"] = method.code
                if (!online) {
                    return counterPayGoOffline(method, body, tip, discountSum, disc, clientRef)
                }
                // IOException must be caught before Exception; the other order would make the
                // offline fallback unreachable.
                try {
                    val r = api.callRaw("counter_pay", body, PayResponse::class.java)
                    absorb(r.open, r.viewing)
                    r
                } catch (e: IOException) {
                    // Verbindung während des Aufrufs verloren → Küche, Abholbon
                    // und Beleg lokal drucken und später nachmelden.
                    counterPayGoOffline(method, body, tip, discountSum, disc, clientRef)
                } catch (e: Exception) {
                    show(e); null
                }
            }
        }
    }

    private suspend fun counterPayGoOffline(
        method: PayMethod, body: MutableMap<String, Any?>,
        tip: Double, discountSum: Double, disc: DiscountInfo?, clientRef: String
    ): PayResponse? {
        // Eigene Zahlarten brauchen immer den Server.
        if (method is PayMethod.Custom) {
            // Nothing is printed or queued here, and the cart stays filled.
            show(L("Keine Verbindung \u2014 eigene Zahlarten nur online"), true); return null
        }
        val items = printItems(this, cart.toList(), takeaway)
        val take = takeaway
        val kPrinted = offlinePrintKitchen(this, "Theke", items, take)
        // These flags are set only for prints that succeeded, so the outbox entry records what
        // already came out locally.
        if (kPrinted > 0) body["kitchen_printed"] = 1
        val pPrinted = offlinePrintPickup(this, "Theke", items)
        if (pPrinted > 0) body["pickup_printed"] = 1
        val discLine = disc?.let { "Rabatt ${it.name}${it.percent?.let { p -> " (${it.short})" } ?: ""}" } ?: ""
        // Der Beleg wird als Barzahlung markiert, wenn bar kassiert wurde.
        val rPrinted = offlinePrintReceipt(this, "Theke", items, tip, method is PayMethod.Cash, discountSum, discLine)
        if (rPrinted > 0) {
            body["receipt_printed"] = 1
            show(L("Offline kassiert \u00b7 Beleg gedruckt"))
        }
        // Queued even when every print returned 0.
        outboxAdd(OutboxEntry(clientRef, "counter_pay", offlineBody(body), System.currentTimeMillis(), 0, "Theke", emptyList()))
        // The total includes the tip, e.g. 20.00 cart, 2.00 discount and 1.50 tip give 19.50.
        return PayResponse(
            true, null, null, null, cartTotal() - discountSum + tip, tip, null, hasTSE, null, false,
            0.0, null, rPrinted, null, L("offline"), null, true, null, null, null, discountSum,
            disc?.name
        )
    }

    // Nach einem Fehler bei Terminal- oder Instant-Zahlung: Warenkorb leeren,
    // Hinweis zeigen und den Stand neu laden.
    fun counterParked(name: String? = null) {
        // Clears the cart even though this order was not paid.
        cart.clear(); takeaway = false
        val n = name ?: L("Bestellung")
        show(n + L(" ist geparkt \u2014 unter \u201eOffen\u201c zahlen"), true)
        viewModelScope.launch { refresh(force = true) }
    }

    // Warenkorb nach abgeschlossener Zahlung leeren.
    fun counterDone() { cart.clear(); takeaway = false }

}
