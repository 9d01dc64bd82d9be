package de.quarerix.kasse

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.HashMap

class AppStore(application: Application) : AndroidViewModel(application) {

    private var cachedBootstrap: Bootstrap? = null
    private var tick = 0
    val api = ApiClient()
    private val cart: SnapshotStateList<CartLine> = mutableStateListOf()
    private val outbox: SnapshotStateList<OutboxEntry> = mutableStateListOf()
    private val offlineLocal: SnapshotStateMap<String, List<OpenItem>> = mutableStateMapOf()

    var version = 0
        private set
    var menuVersion = 0
        private set
    private var bonLayout: BonLayout? = null
    private var bonLayoutPickup: BonLayout? = null
    private val pendingCarts = HashMap<String, List<CartLine>>()

    suspend fun refresh(force: Boolean = false) {
        tick++
        val body = mutableMapOf<String, Any?>()
        // A forced refresh omits since and menu_since, so the server is not asked for changes
        // since a known version.
        if (force) {
        } else {
            body["since"] = version
            body["menu_since"] = menuVersion
        }
        body["kiosk"] = Kiosk.report(ctx)
        val tisch = currentTable
        // The current table is sent only on every 12th refresh, since tick rises by one per call.
        if (tisch != null && tick % 12 == 0) body["tisch"] = tisch
        try {
            val s = api.callRaw("state", body, StateResponse::class.java)
            val sv = s.version
            if (sv != null) version = sv
            if (s.app != null || appUpdate != null) checkAppVersion(s.app)
            // Kiosk server-seitig setzen
            s.kiosk?.let { k ->
                Kiosk.applyRemote(ctx, k.on, k.release == true)
            }
            // Alarm-Toggles sofort übernehmen
            s.alerts?.let { a -> if (a != alerts) alerts = a }
            val mv = s.menu_version
            if (mv != null && mv != menuVersion) {
                // The menu is reloaded before menuVersion takes the new value; a negative
                // menuVersion skips the reload but still stores it.
                if (menuVersion >= 0) reloadMenu()
                menuVersion = mv
            }
            // A missing changed flag counts as changed; only an explicit false skips taking over
            // the state.
            if (s.changed != false) {
                absorb(s.open, s.viewing)
                // Each field is assigned only when present and different, so equal values cause no
                // write.
                s.tables?.takeIf { it != tables }?.let { tables = it }
                s.shapes?.takeIf { it != shapes }?.let { shapes = it }
                s.floors?.takeIf { it != floors }?.let { floors = it }
                s.rooms?.takeIf { it != rooms }?.let { rooms = it }
                s.calls?.takeIf { it != calls }?.let { calls = it }
                s.alerts?.takeIf { it != alerts }?.let { alerts = it }
            }
            if (outbox.isNotEmpty() || lanJournal.hasPending) replayOutbox()
        } catch (e: ApiError) {
            // A 401 drops the staff token and returns to staff sign-in.
            if (e.status == 401) { api.setStaffToken(null); phase = Phase.Staff; loadStaff() }
        } catch (_: Exception) {}
    }

    fun prefetchImages() {
        val urls = menu.flatMap { it.cats }.flatMap { it.products }
            .mapNotNull { it.img }
            .map { if (it.startsWith("http")) it else "https://pos.example" + it }
        viewModelScope.launch(Dispatchers.IO) {
        }
    }

    suspend fun reloadMenu() {
        try {
            val m = api.callRaw("menu", emptyMap(), MenuResponse::class.java)
            // Fields missing from the response keep their previous values.
            menu = m.menu ?: menu
            terminals = m.terminals ?: terminals
            printers = m.printers ?: printers
            setPrinters(m.printer_list)
            m.bon_layout?.let { bonLayout = it }
            m.bon_layout_pickup?.let { bonLayoutPickup = it }
            m.discounts?.let { discounts = it }
            m.cfg?.let { cfg = it }
            applyMode(m.mode, m.counter_takeaway)
            m.device_mode?.let { setDeviceMode(it) }
            prefetchImages()
            cachedBootstrap?.let {
                it.menu = menu; it.terminals = terminals; it.mode = mode
                it.counter_takeaway = askTakeaway; it.printer_list = printerList
                it.discounts = discounts
                saveCache()
            }
        } catch (_: Exception) {}
    }

    /** Offene Tische und Blick-Stand vom Server übernehmen; lokale Offline-Posten
     *  verwerfen, sobald die Outbox leer ist. */
    fun absorb(open: Map<String, OpenSession>?, viewing: Map<String, Viewing>?) {
        if (open != null) {
            this.open = open
            // Serverjournal schlägt alles Lokale
            if (outbox.isEmpty()) for (t in open.keys) offlineLocal.remove(t)
        }
        if (viewing != null) this.viewing = viewing
    }

    fun openItems(t: String): List<OpenItem> = (open[t]?.items ?: emptyList()) + (offlineLocal[t] ?: emptyList())
    fun openTotal(t: String): Double = openItems(t).sumOf { it.total }
    /**
     * Tables known only offline count once: open {A, B} with offline {B, C} gives 3.
     */
    fun openCount(): Int = open.size + offlineLocal.keys.count { open[it] == null }

    fun openTable(name: String) {
        Perf.mark("table")
        currentTable = name
        cart.clear()
        // A parked cart for the table is taken once and removed.
        pendingCarts.remove(name)?.let { cart.addAll(it) }
        // Frischen Journal-Stand für den Tisch sofort holen
        viewModelScope.launch {
            try {
                api.callRaw("state", mapOf("tisch" to name, "since" to version, "menu_since" to menuVersion), StateResponse::class.java)
            } catch (_: Exception) {}
        }
    }

}
