package de.quarerix.kasse

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.HashMap
import java.util.UUID
import kotlinx.coroutines.launch

/** App state: server connection, menu, open tables, active table, cart and
 *  toasts. */
class AppStore(application: Application) : AndroidViewModel(application) {

    val prefs = application.getSharedPreferences("quarerix", Context.MODE_PRIVATE)

    val kasseOnly = true

    fun saveServer(base: String, pin: String) = saveServer(prefs, base, pin)

    // stored server pin
    var pin by mutableStateOf(prefs.getString("pin", "") ?: "")

    // connection
    var base by mutableStateOf(ServerStore.normalize(prefs.getString("base", "") ?: ""))
    var online by mutableStateOf(false)

    var connected by mutableStateOf(false)

    // live snapshot
    var menuVersion = 0           // sent as "menu_since"
    var menu by mutableStateOf<List<MenuTab>>(emptyList())
    var version = 0 // snapshot version, sent as "since"
    var open by mutableStateOf<Map<String, OpenSession>?>(null)
    var viewing by mutableStateOf<Map<String, Viewing>?>(null)
        private set

    // current view
    var currentTable by mutableStateOf<String?>(null)
    var takeaway by mutableStateOf(false)
    var search by mutableStateOf("")
    var justSent by mutableStateOf(false)
    var pendingSettle by mutableStateOf(false)

    // cart: (product + chosen extras as a set). Keyed by the option-SET
    // (ids sorted), NOT the ordered list — so selecting the same extras in a
    // different tap order merges into one line instead of a duplicate.
    data class CartLine(
        val product: Product,
        val extras: List<Extra>,
        val comment: String,
        val qty: Int,
        // open-price amount; null = fixed price
        val openPrice: Double? = null
    ) {
        // Merge key: product id, extra ids sorted, trimmed comment and open price ("-" if none).
        // Extras b,a on product p1 with no comment give "p1#a|b##-", the same as a,b. Lines whose
        // comments differ only in outer whitespace merge, but different open prices stay separate
        // lines.
        val key get() = "${product.id}#${extras.map { it.id }.sorted().joinToString("|")}" +
            "#${comment.trim()}#${openPrice ?: "-"}"
        val optionsTotal get() = extras.sumOf { it.price }
        // Open price replaces the product price; extras add on top. With extras 0.5 and 1.0 and
        // price 3.0 the unit is 4.5, so qty 2 totals 9.0.
        val unit get() = optionsTotal + (openPrice ?: product.price)
        val total get() = qty * unit
    }

    val cart: SnapshotStateList<CartLine> = mutableStateListOf()
    // carts of closed tables, kept by table
    private val pendingCarts = HashMap<String, List<CartLine>>()
    fun cartTotal(): Double = cart.sumOf { it.total }
    fun cartQty(): Int = cart.sumOf { it.qty }


    // ---- actions ----
    /** Close the open table, keeping its non-empty cart aside in
     *  [pendingCarts]. */
    fun closeTable() {
        val t = currentTable ?: return
        // An empty cart does not overwrite an earlier kept cart for this table.
        if (cart.isNotEmpty()) pendingCarts[t] = cart.toList()
        currentTable = null
        cart.clear()
        // Re-sync with the server; failures are ignored.
        viewModelScope.launch {
            try {
                api.callRaw("state", mapOf("tisch" to "", "since" to version, "menu_since" to menuVersion), StateResponse::class.java)
            } catch (e: Exception) {
            }
        }
    }

    /** Adds one unit of a cart line, merging it into an existing line with
     *  the same key. */
    fun add(p: Product, extras: List<Extra> = emptyList(), comment: String = "", openPrice: Double? = null) {
        val line = CartLine(p, extras, comment, 1, openPrice)
        val i = cart.indexOfFirst { it.key == line.key }
        if (i >= 0) {
            cart[i] = cart[i].copy(qty = cart[i].qty + 1)
        } else cart.add(line)
    }

    /** The cart lines in the order request format. */
    fun cartItems(): List<Map<String, Any>> = cart.map { c ->
        // extras are sent by id only
        val m = mutableMapOf<String, Any>(
            "productId" to c.product.id,
            "qty" to c.qty,
            "extras" to c.extras.map { e -> mapOf("id" to e.id) },
            "comment" to c.comment
        )
        // open price only when one was chosen
        c.openPrice?.let { m["price"] = it }
        m
    }

    // Sum of the cart lines that may be discounted.
    fun discountBase(): Double = cart.filter { !it.product.noDiscount }.sumOf { it.total }

    fun productById(pid: String): Product? =
        menu.asSequence().flatMap { it.cats.asSequence() }.flatMap { it.products.asSequence() }
            .firstOrNull { it.id == pid }

    /** Discountable base of an open bill's items; unknown products count as
     *  discountable. */
    fun discountBaseOf(items: List<OpenItem>): Double =
        items.filter {
            // Only "item" entries count, and null from productById is not true, so unknown
            // products stay in the base.
            it.kind == "item" && productById(it.pid)?.noDiscount != true
        }.sumOf { it.total }


    fun changeQty(line: CartLine, d: Int) {
        // Uses data-class equality, so a stale copy of a line whose qty has since changed is not
        // found and nothing happens.
        val i = cart.indexOf(line); if (i < 0) return
        val q = cart[i].qty + d
        // A negative step that reaches zero or below removes the line, never leaving qty at 0.
        if (q <= 0) cart.removeAt(i)
        else cart[i] = cart[i].copy(qty = q)
    }

    /** Put a removed line back at its old index, or merge its qty into the
     *  line with the same option-set if that was re-added meanwhile. */
    fun restoreLine(i: Int, line: CartLine) {
        // A same-key line takes precedence over the old index; otherwise the index is clamped to
        // 0..size because the cart may have shrunk.
        val j = cart.indexOfFirst { it.key == line.key }
        if (j >= 0) {
            cart[j] = cart[j].copy(qty = cart[j].qty + line.qty)
        } else cart.add(i.coerceIn(0, cart.size), line)
    }


    /**
     * A counter rather than a flag, so each openBon call is a new value even when the previous
     * request was never reset.
     */
    var bonRequest by mutableIntStateOf(0)
        private set
    var orderReview by mutableStateOf(false)
    fun openBon() { bonRequest++ }

    /** Re-entrancy guard: true while an order is being sent. Set before the
     *  send starts; cleared in sendOrder's finally so every exit re-enables
     *  sending. */
    var sending by mutableStateOf(false)
        private set

    suspend fun sendOrder(tableOverride: String? = null) {
        if (sending) return        // one request in flight — swallow the duplicate tap
        sending = true
        try { sendOrderInner(tableOverride) } finally { sending = false }
    }

    /** Push the cart to the server and report the result. With
     *  [tableOverride] the order is sent for that table instead of the open
     *  one. Offline or on a transport failure the order is handed to
     *  orderOffline instead of being dropped. */
    private suspend fun sendOrderInner(tableOverride: String?) {
        // Without any table the call returns silently and the cart is kept.
        val table = tableOverride ?: currentTable ?: return
        if (cart.isEmpty()) return
        // Only the exact name "Theke" takes the parking branch.
        val teke = table == "Theke"
        val items = cartItems()
        // client reference for this order
        val ref = "o-" + UUID.randomUUID().toString().lowercase()
        val body = mapOf<String, Any>(
            "tisch" to table,
            "items" to items,
            "client_ref" to ref,
            // takeaway flag as 0/1
            "takeaway" to if (takeaway) 1 else 0
        )
        // Offline orders go straight to orderOffline without trying the network.
        if (!online) { orderOffline(body, table); return }
        try {
            val r = api.callRaw("order", body, OrderResponse::class.java)
            absorb(r.open, r.viewing)
            // The cart is cleared only after a successful response, so error paths keep it.
            cart.clear()
            val bonTxt = if ((r.bons ?: 0) > 0) L(" · {0} Bon(s) gedruckt", r.bons) else ""
            if (teke) {
                // Theke order is parked: reset takeaway and tell where to pay it.
                takeaway = false
                buzz(longArrayOf(0, 25))
                show((r.tisch ?: L("Bestellung")) + L(" geparkt — unter „Offen“ zahlen") + bonTxt)
            } else {
                buzz(longArrayOf(0, 25))
                // The server may answer with a different table, and the view follows it.
                if (r.tisch != null && r.tisch != table) currentTable = r.tisch
                show(L("Bestellt{0}", bonTxt))
            }
        } catch (e: ApiError) {
            show(e)            // definitive answer — not queued
        } catch (e: Exception) {
            // transport failure: keep the order offline
            orderOffline(body, table, lost = true)
        }
    }

}
