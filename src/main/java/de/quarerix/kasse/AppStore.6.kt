package de.quarerix.kasse

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

class AppStore(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient()

    /** Speisekarte durchsuchen (Name/Kurzname, case-insensitive, max 80). */
    fun searchProducts(q: String): List<Pair<Product, String>> {
        val needle = q.trim().lowercase()
        // A blank or whitespace-only query returns no results rather than the whole menu.
        if (needle.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<Product, String>>()
        menu.forEach { t -> t.cats.forEach { c ->
            c.products.forEach { p ->
                val hit = p.name.lowercase().contains(needle) ||
                    (p.short ?: "").lowercase().contains(needle)
                if (hit) {
                    out += p to "${t.name} › ${c.name}"
                    // This return leaves all three nested forEach loops at once, so the result is
                    // capped at 80 hits.
                    if (out.size >= 80) return out
                }
            }
        } }
        return out
    }

    enum class Tab { Tables, Orders, Calls, Scan, More }

    // Bon
    private var debugReceiptState = mutableStateOf<Receipt?>(null)
    var debugReceipt: Receipt?
        get() = debugReceiptState.value
        set(value) { debugReceiptState.value = value }

    /** Demo: Bezahlen als Gast direkt öffnen. */
    var debugGuest = false
    var debugLocalStaff = false
    var debugPinPad = false
    var debugPinSetup: String? = null

    /** Demo-Modus: Mock-Daten statt Netz. Fälle: list/plan/table/order/guest/pay/orders/bon/pin/pinpad */
    private fun startDemo(v: String) {
        ApiClient.setDemo(true)
        online = false
        tenant = TenantInfo(1, "Demo-Café", "demo")
        device = DeviceInfo(1, 1, "Emulator")
        staff = StaffInfo()
        rooms = listOf("Café")
        // 9 Tische im Raster mit zwei Spalten
        tables = (1..9).map { i ->
            val n = i.toString()
            // Two-column grid: column is (i-1)%2 and row is (i-1)/2. Table 4 lands in column 1,
            // row 1, so x=260 and y=200. Table 9 lands at x=50, y=650. Every fourth table is round
            // and every third seats 6.
            TableInfo(i, n, "Café", 50 + (i - 1) % 2 * 210, 50 + (i - 1) / 2 * 150,
                0, 0, if (i % 4 == 0) "round" else "rect", if (i % 3 == 0) 6 else 4)
        }
        val extras = listOf(Extra(1, "Hafermilch", 0.5, 1), Extra(2, "Extra Shot", 0.8),
            Extra(3, "Sirup", 0.4), Extra(4, "Ohne Zucker", 0.0))
        // Prices run 4.5 to 9.5. Only the first product of each category gets extras.
        fun prods(n: String) = (1..6).map { Product("$n$it", "$n $it", 3.5 + it, extras = if (it == 1) extras else emptyList()) }
        val cats = listOf("Kaffee", "Tee", "Kuchen", "Frühstück", "Mittag", "Getränke", "Wein")
        // Category ids are i*10+1 and i*10+2, so tab 3 gets 21 and 22, and no two tabs share an
        // id.
        menu = cats.mapIndexed { i, c -> MenuTab(i + 1, c,
            listOf(MenuCat(i * 10 + 1, c, prods(c)), MenuCat(i * 10 + 2, "$c extra", prods("$c x")))) }
        open = mapOf("3" to OpenSession(11, "2026-10-10 11:20:00", 7.80, listOf(
            OpenItem("k1", "Cappuccino", 2, 3.9, 7.8, 0.0, null, 1))))
        receipts = listOf(
            Receipt(21, 1042, "3", "2026-10-10 11:31:00", 23.90, 1.0, "card", "Karte", "Alex",
                "https://example.com/?t=demo1042"),
            Receipt(20, 1041, "To Go 2", "2026-10-10 11:12:00", 8.40, 0.0, "cash", "Bar", "Alex",
                "https://example.com/?t=demo1041", storno = true))
        if (v == "list") showPlan = false
        if (v in listOf("plan", "guest", "order", "table", "pay")) showPlan = true
        if (v == "orders" || v == "bon") tab = Tab.Orders
        if (v == "bon") debugReceipt = receipts.first()
        if (v == "order") { currentTable = "5" }
        if (v == "table") currentTable = "3"
        if (v == "pay") { currentTable = "3"; debugOpenPay = true }
        if (v == "guest") { currentTable = "3"; debugOpenPay = true; debugGuest = true }
        phase = Phase.Pos
        // Every other mode stays in Phase.Pos. Only pin/pinpad go on to the staff list.
        if (v != "pin" && v != "pinpad") return
        // Mitarbeiterliste + PIN-Pad nur in den Modi pin/pinpad
        val miniStaff = listOf(
            StaffListItem(1, "Anna Beispiel", "Service", true),
            StaffListItem(2, "Ben Koch", "Küche", true),
            StaffListItem(3, "Carla Neu", "", false))
        staffList = miniStaff
        debugPinPad = v == "pinpad"
        phase = Phase.Staff
    }

    // Login: bei Mandantenauswahl erst der Waehler, sonst Mitarbeiterliste laden
    suspend fun login(email: String, password: String, deviceName: String, tenantId: Int? = null) {
        try {
            // The email is sent both as username and as email.
            val b = mutableMapOf<String, Any?>(
                "username" to email, "email" to email,
                "password" to password, "device_name" to deviceName)
            if (tenantId != null) b["tenant_id"] = tenantId
            val r = api.callRaw("login", b, LoginResponse::class.java)
            // When a tenant choice comes back, no token is stored. The credentials are kept in
            // Phase.Choose so login can be sent again with tenantId.
            if (!r.choose.isNullOrEmpty()) {
                phase = Phase.Choose(r.choose, email, password, deviceName); return
            }
            api.deviceToken = r.device_token
            tenant = r.tenant; device = r.device
            applyDemoMode(false)
            loadStaff()
        } catch (e: Exception) { show(e) }
    }

    /** Erstanmeldung per Code: Code normieren, registrieren, Mitarbeiterliste laden. */
    suspend fun enroll(code: String, deviceName: String): Boolean {
        try {
            val b = mapOf("code" to enrollNormalize(code), "device_name" to deviceName)
            val r = api.callRaw("enroll", b, LoginResponse::class.java)
            api.deviceToken = r.device_token
            tenant = r.tenant; device = r.device
            applyDemoMode(false)
            // Pending kiosk state is cleared only after a successful enrollment.
            Kiosk.clearPending(ctx)
            Log.i("TL", "enroll ok")
            loadStaff()
            return true
        } catch (e: Exception) { show(e); return false }
    }

    /** Im Login pruefen, ob inzwischen ein Geraete-Token vorliegt, und dann neu starten. */
    fun resumeCheck() {
        if (phase is Phase.Login) {
            val had = api.deviceToken
            api.reloadTokens()
            // Restarts only when a token appeared through the reload, not when one was already
            // there.
            if (had == null && api.deviceToken != null) {
                phase = Phase.Loading
                viewModelScope.launch { start() }
            }
        }
    }
}
