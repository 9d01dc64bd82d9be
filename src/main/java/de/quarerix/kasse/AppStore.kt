/*
 * Holds the whole observable state of a point-of-sale Android app (login phase, tenant and staff,
 * menu, tables, open bills, cart, payments, print and update status) as Compose state, and runs
 * every server action through api.callRaw. Most actions post a body and then pass the returned
 * open and viewing maps to absorb, so the table view follows the server. When the cloud is down,
 * orders and payments are printed locally and queued in outbox and offlineLocal, persisted to
 * files, and replayed in order by replayOutbox once reachability returns. A LAN layer lets one hub
 * device collect the queued entries of client devices in a journal and hand them back to each
 * other. Background loops poll state every 5 s, check the idle PIN lock every 10 s, try
 * auto-updates every 15 s and run the LAN sync every 3 s while in the foreground. start must be
 * called after construction; it waits for the cache to load before it picks a phase.
 */
package de.quarerix.kasse

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every coroutine in this class runs in viewModelScope, so the polling, lock, update and LAN loops
 * end when the ViewModel is cleared. By default that scope uses the main dispatcher, so the plain
 * vars shared between those loops are read and written on the main thread.
 */
class AppStore(app: Application) : AndroidViewModel(app) {
    companion object {
        /**
         * Table name used for counter sales. sendOrderInner and queueOffline compare against it,
         * and some code paths compare against the same literal directly, so the two values must
         * stay equal.
         */
        const val COUNTER = "Theke"
        /**
         * Delay between lanTick runs in the foreground loop started by the foreground setter.
         */
        const val LAN_TICK_MS = 3000L
        /**
         * How long a LAN client holds back its cloud replay after the cloud comes back (see
         * lanHoldReplay). onServerState schedules the replay 500 ms after this hold ends.
         */
        const val LAN_HOLD_MS = 60_000L
        /**
         * isTogo compares with the same literal text, not with this constant.
         */
        const val TOGO = "To Go"
    }

    /**
     * applyMode switches back to Tables whenever the operating mode changes.
     */
    enum class Tab { Tables, Orders, Calls, Scan, More }

    /**
     * Resolved through getApplication on every access instead of being stored in a field.
     */
    private val ctx: Context get() = getApplication()

    /**
     * Private preferences for small persistent flags: appearance, dismissedUpdate, pin_locked,
     * pin_lock_staff, pin_lock_hash, pin_salt, demo_mode, auto_try_latest, auto_try_until and the
     * serialized LAN data under "lan".
     */
    private val prefs = ctx.getSharedPreferences("tl_prefs", Context.MODE_PRIVATE)

    val api = ApiClient(ctx)

    /**
     * Network flag written by the Reachability callback. startDemo and the printtest debug path
     * also set it directly. It starts false and the init block below copies the current
     * reachability into it.
     */
    var online by mutableStateOf(false)

    /**
     * Whether the API itself answered, reported through ApiClient.onReach into onApiReach.
     * Together with online it defines serverDown, so a device can be on a network while still
     * counting as down.
     */
    var apiReachable by mutableStateOf(true)
        private set

    /**
     * serverDown is read before online is updated. Without this, onServerState could not tell that
     * the state changed from down to up. The follow-up work runs in a coroutine because
     * replayOutbox suspends.
     */
    val reach = Reachability(ctx) { online ->
        val wasDown = serverDown
        this.online = online
        viewModelScope.launch { reachUpdate(wasDown, online) }
    }

    /**
     * onServerState runs first so the PIN re-prompt and the LAN hold are set up before any replay.
     * The replay is then only attempted when the network is up, and replayOutbox checks online
     * again itself.
     */
    private suspend fun reachUpdate(wasDown: Boolean, on: Boolean) {
        onServerState(wasDown)
        if (on) replayOutbox()
    }

    // Anfangszustand aus der Erreichbarkeit übernehmen
    init {
        // Kotlin runs property initializers and init blocks in source order, so this block must
        // stay below the reach property or reach would still be null here.
        online = reach.online
    }

    /**
     * Moves through Loading, Login (or Choose), Staff and Pos. Staff also serves as the PIN lock
     * screen that lockToPin and onServerState return to.
     */
    var phase by mutableStateOf<Phase>(Phase.Loading)

    var device by mutableStateOf<DeviceInfo?>(null)

    var staff by mutableStateOf<StaffInfo?>(null)

    var tenant by mutableStateOf<TenantInfo?>(null)

    /**
     * Filled by loadStaff. When the server is unreachable it falls back to cachedStaff.
     */
    var staffList by mutableStateOf<List<StaffListItem>>(emptyList())

    /**
     * Taken from the staff response only when it is not blank; otherwise null.
     */
    var staffHint by mutableStateOf<String?>(null)

    /**
     * Built from the tenant slug. It is null when there is no tenant or the slug is null or empty.
     */
    val staffAdminUrl: String?
        get() = tenant?.slug?.takeIf { it.isNotEmpty() }?.let { "https://pos.example/$it/geraete#bedienungen" }

    /**
     * Mirrored in the demo_mode preference by applyDemoMode and read back in start.
     */
    var isDemo by mutableStateOf(false)

    /**
     * Counts refresh calls. Every 12th call also sends the open table name, which at the 5 s
     * polling rate is about once a minute.
     */
    private var tick = 0

    var menu by mutableStateOf<List<MenuTab>>(emptyList())

    var rooms by mutableStateOf<List<String>>(emptyList())

    var shapes by mutableStateOf<List<ShapeInfo>>(emptyList())

    var tables by mutableStateOf<List<TableInfo>>(emptyList())

    var terminals by mutableStateOf<List<Terminal>>(emptyList())

    var hasTSE by mutableStateOf(false)

    /**
     * Printer count from bootstrap, the menu response or addPrinter. printerList holds the
     * details.
     */
    var printers by mutableStateOf(0)

    /**
     * Server view of open bills, keyed by table name. absorb replaces it wholesale. Items booked
     * offline live separately in offlineLocal and are merged by openItems.
     */
    var open by mutableStateOf<Map<String, OpenSession>>(emptyMap())

    var viewing by mutableStateOf<Map<String, Viewing>>(emptyMap())

    /**
     * Name of the table being edited, or null when none is open. Counter orders use the COUNTER
     * name instead.
     */
    var currentTable by mutableStateOf<String?>(null)

    /**
     * add and restoreLine merge lines that share a CartLine.key, so the same product with the same
     * options appears only once with a summed quantity.
     */
    val cart = mutableStateListOf<CartLine>()

    /**
     * show sets the text and clears it after 2.6 s if it has not been replaced.
     */
    var toast by mutableStateOf<String?>(null)

    var toastBad by mutableStateOf(false)

    var moveRequest by mutableStateOf(false)

    /**
     * FIFO queue of actions booked while offline, persisted to outbox.json after each add and
     * after each replay run. Only the head entry is sent at a time, and it is removed only after a
     * success or a definite rejection.
     */
    val outbox = mutableStateListOf<OutboxEntry>()

    /**
     * Items booked offline per table, shown on top of the server's open bills. The map is cleared
     * when the outbox drains, pruned by absorb while the outbox is empty, and rebuilt from the
     * outbox by lanHoldView.
     */
    val offlineLocal = mutableStateMapOf<String, List<OpenItem>>()

    /**
     * Re-entrancy guard for replayOutbox. It is a plain var and is not observed by the UI.
     */
    var syncing = false

    var tab by mutableStateOf(Tab.Tables)

    var receipts by mutableStateOf<List<Receipt>>(emptyList())

    var printJobs by mutableStateOf<List<PrintJob>>(emptyList())

    var printAgents by mutableStateOf<List<String>>(emptyList())

    /**
     * Defaults to "system" when nothing is stored. setAppearanceValue keeps the state and the
     * preference in step.
     */
    var appearance by mutableStateOf(prefs.getString("appearance", "system") ?: "system")

    fun setAppearanceValue(v: String) { appearance = v; prefs.edit().putString("appearance", v).apply() }

    var showPlan by mutableStateOf(false)

    fun togglePlan() { showPlan = !showPlan }

    var calls by mutableStateOf<List<WaiterCall>>(emptyList())

    var callsDone by mutableStateOf<List<WaiterCall>>(emptyList())

    var appUpdate by mutableStateOf<AppVersionInfo?>(null)

    var updateBlocked by mutableStateOf(false)

    /**
     * Version string of the update the user dismissed, or "" when none has been dismissed.
     */
    var dismissedUpdate by mutableStateOf(prefs.getString("dismissedUpdate", "") ?: "")

    /**
     * Handle of the 5 s polling loop. startPolling cancels the old one so only one loop runs.
     */
    private var pollJob: Job? = null

    /**
     * Last state version returned by the server, or -1 when unknown. refresh sends it as since
     * unless force is set.
     */
    private var version = -1

    /**
     * Last known menu version, -1 until the first one arrives. refresh reloads the menu only when
     * this is already 0 or higher, so the first reported version is adopted without a reload.
     */
    private var menuVersion = -1

    /**
     * Staff list loaded from staff.json or from the last successful loadStaff; used when the staff
     * call fails.
     */
    private var cachedStaff: List<StaffListItem> = emptyList()

    /**
     * elapsedRealtime before which autoUpdateTick does nothing after a failed install; 0 means no
     * wait.
     */
    private var autoNextTry = 0L

    /**
     * "table" or "counter" (see isCounterMode), set only through applyMode.
     */
    var mode by mutableStateOf("table")

    /**
     * Server setting counter_takeaway. applyMode keeps the old value when the response leaves it
     * out.
     */
    var askTakeaway by mutableStateOf(true)

    /**
     * Takeaway flag for the current cart. It is sent as 1 or 0 and reset after counter sales and
     * offline orders.
     */
    var takeaway by mutableStateOf(false)

    var payRequest by mutableStateOf(false)

    /**
     * Discount definitions looked up by id in discount().
     */
    var discounts by mutableStateOf(emptyList<DiscountInfo>())

    /**
     * Floor style per room name, from bootstrap and state updates or set by the shapetest debug
     * path.
     */
    var floors by mutableStateOf(mapOf<String, String>())

    var bonLayout = BonLayout.FALLBACK
        private set

    var bonLayoutPickup = BonLayout.FALLBACK_PICKUP
        private set

    /**
     * Debug hooks set from start's parameters. debugLocalStaff makes staffPinSetup check the
     * password on the device, and it suppresses the idle lock and the periodic staff reload.
     */
    var debugPinSetup: String? = null

    var debugPinPad = false

    var debugSheet by mutableStateOf<String?>(null)

    var debugGuest = false

    var debugLocalStaff = false

    /**
     * When set, setPrinters replaces the host of every printer with this value.
     */
    private var debugPrintHost: String? = null

    /**
     * Set when an offline unlock succeeded without a staff token. Once the server is back,
     * onServerState uses it to send the user back to the PIN screen.
     */
    private var offlineNoToken = false

    /**
     * Server config. pin_lock_min drives the idle lock; 0 or less turns it off.
     */
    var cfg by mutableStateOf(PosCfg.FALLBACK)
        private set

    /**
     * Printer alert counters. getPrinterWarning turns them into a message.
     */
    var alerts by mutableStateOf(PrintAlerts())
        private set

    var printerList by mutableStateOf<List<PrinterInfo>>(emptyList())
        private set

    /**
     * Device-level mode override. It is "" when bootstrap reports none.
     */
    var deviceMode by mutableStateOf("")
        private set

    // Ein einziger IO-Strang, damit Cache-Zugriffe nacheinander laufen
    private val ioSerial = Dispatchers.IO.limitedParallelism(1)

    /**
     * Last successful bootstrap, kept in memory and in bootstrap.json. reloadMenu patches the menu
     * fields into it, and bootstrap and loadStaff fall back to it when the server cannot be
     * reached.
     */
    private var cachedBootstrap: Bootstrap? = null

    /**
     * Staff member who was signed in when lockToPin ran. unlockOffline reuses it when the same
     * person unlocks.
     */
    private var lockedStaff: StaffInfo? = null

    /**
     * elapsedRealtime of the last "lock waiting" log line, so lockTick logs that at most once a
     * minute.
     */
    private var lockLogAt = 0L

    /**
     * elapsedRealtime when the app went to the background, or 0 while it is in the foreground.
     */
    private var bgSince = 0L



    /**
     * Auto-Update laeuft gerade. Das Auto-Update haelt die Kasse im Hintergrund aktuell und
     * installiert nur im Leerlauf (kein Tisch, kein Warenkorb, keine Sendung, nichts in der
     * Outbox, eine Minute ohne Beruehrung) oder wenn das Update Pflicht ist.
     */
    var autoInstalling by mutableStateOf(false)
        private set

    /**
     * Persisted, so a restart while locked goes through loadStaff in start instead of straight to
     * bootstrap.
     */
    var pinLocked by mutableStateOf(prefs.getBoolean("pin_locked", false))
        private set


    /**
     * Unsent carts parked per table by closeTable and put back by openTable. They are held in
     * memory only and are lost on process death.
     */
    private val pendingCarts = HashMap<String, List<CartLine>>()

    /**
     * Only the change matters: openBon increments it so observers can react, and the value itself
     * has no meaning.
     */
    var bonRequest by mutableIntStateOf(0)
        private set

    var orderReview by mutableStateOf(false)

    /** Re-entrancy guard: true while an order is being sent. Set before the
     *  send starts; cleared in sendOrder's finally so every exit re-enables
     *  sending. */
    var sending by mutableStateOf(false)
        private set


    /**
     * Wall-clock time at which the cloud came back while in LAN client mode; lanHoldReplay
     * measures the hold from it.
     */
    private var lanBackAt: Long = 0

    /**
     * elapsedRealtime of the last hub discovery, so lanTick searches at most every 10 s.
     */
    private var lanFindAt: Long = 0

    /**
     * Prevents overlapping lanTick runs from the foreground loop and from outboxAdd.
     */
    private var lanTicking: Boolean = false

    /**
     * Read through the lambdas handed to LanHubServer and LanBeacon, which may run outside the
     * main thread, so the field is volatile for visibility.
     */
    @Volatile
    private var lanAuth: LanAuthCfg? = null

    private var lanBeacon: LanBeacon? = null

    private var lanHub: LanHubServer? = null

    /**
     * The foreground LAN loop. The foreground setter cancels and restarts it.
     */
    private var lanJob: Job? = null

    /**
     * Re-entrancy guard for replayJournal.
     */
    private var lanReplaying = false


    /**
     * Stores the latest reported version as dismissed, or "" when there is no update.
     */
    fun dismissUpdate() { dismissedUpdate = appUpdate?.latest ?: ""; prefs.edit().putString("dismissedUpdate", dismissedUpdate).apply() }

    /**
     * Calls mkdirs on every access, so the folder exists before each read or write.
     */
    private val dir get() = File(ctx.filesDir, "tl").apply { mkdirs() }

    /**
     * Matches "To Go" itself and numbered names such as "To Go 2", but not "To Gold".
     */
    fun isTogo(t: String) = t == "To Go" || t.startsWith("To Go ")

    /**
     * A null id or an id not in discounts gives null.
     */
    fun discount(id: Int?) = id?.let { i -> discounts.firstOrNull { it.id == i } }

    /** Druckerliste setzen, optional Debug-Host ersetzen. */
    fun setPrinters(pl: List<PrinterInfo>?) {
        // A null list from the server keeps the current printers.
        if (pl == null) return
        printerList = pl.map { info -> debugPrintHost?.let { info.copy(host = it) } ?: info }
    }

    val isCounterMode: Boolean get() = mode == "counter"

    /**
     * The new mode is stored only after the call succeeds. applyMode may then reset the table,
     * cart and tab if the server reports a different mode. On failure, show reports the error and
     * deviceMode keeps its old value.
     */
    suspend fun setDeviceMode(m: String) {
        try {
            val response = api.callRaw("device_mode", mapOf("mode" to m), MenuResponse::class.java)
            deviceMode = m
            applyMode(response.mode, response.counter_takeaway)
            buzz(longArrayOf(0L, 25L))
            show(
                if (m == "counter") L("Sofortverkauf aktiv")
                else if (m == "table") L("Tische aktiv")
                else L("Betriebsvorgabe aktiv")
            )
        } catch (e: Exception) {
            show(e)
        }
    }

    /**
     * Counter tables are the COUNTER name itself or names starting with "Nr. ".
     */
    fun isCounter(t: String) = t == "Theke" || t.startsWith("Nr. ")

    // Übernimmt den Betriebsmodus; bei einem Wechsel werden Tisch, Warenkorb
    // und Tab zurückgesetzt.
    private fun applyMode(m: String?, ask: Boolean?) {
        // A null value means the response did not carry the setting, so the current one is kept.
        if (ask != null) askTakeaway = ask
        // Nothing is reset when the mode is null or unchanged, so repeated bootstrap or menu
        // responses do not wipe the cart.
        if (m != null && m != mode) {
            mode = m
            currentTable = null
            cart.clear()
            takeaway = false
            tab = Tab.Tables
        }
    }



    // ════════════════════════════════════════════════════════════════════
    // Kasse: Theken-Mitnahme — kassiert sofort und druckt sofort
    // ════════════════════════════════════════════════════════════════════

    // Bar, Karte manuell und eigene Zahlarten gehen ohne Verbindung über die
    // lokalen Drucker (eigene Zahlarten nur online). Terminal und Instant
    // parken die Bestellung, wenn der Aufruf scheitert.
    suspend fun counterPay(method: PayMethod, tip: Double, discountId: Int?): PayResponse? {
        // An empty cart returns null without any request.
        if (cart.isEmpty()) return null
        val items = cartItems()
        // Rabatt auf die Rabattbasis des Warenkorbs.
        val disc = discount(discountId)
        // The locally computed discount is only used for the offline receipt and the offline
        // result. The server receives just discount_id.
        val discountSum = disc?.amountFor(discountBase()) ?: 0.0
        // The same reference goes into the request and, on the offline path, into the outbox
        // entry, so a replay carries the reference of the first attempt.
        val clientRef = "c-" + UUID.randomUUID().toString().lowercase()
        val body = mutableMapOf<String, Any?>(
            "items" to items, "takeaway" to (if (takeaway) 1 else 0),
            "client_ref" to clientRef, "tip" to tip
        ).apply { disc?.let { put("discount_id", it.id) } }
        return when (method) {
            is PayMethod.Instant -> {
                // For Instant and Terminal, any failure in the call or in absorb parks the sale
                // with counterParked and returns null.
                body["payment_type"] = "instant"
                val r = try { api.callRaw("counter_pay", body, PayResponse::class.java) }
                    catch (e: Exception) { show(e); counterParked(); return null }
                try { absorb(r.open, r.viewing) } catch (e: Exception) {
                    show(e); counterParked(); return null
                }
                r
            }
            is PayMethod.Terminal -> {
                body["payment_type"] = "terminal"
                body["terminal_id"] = method.id
                // The tip is forced to 0 for terminal payments, whatever the caller passed in.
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
                // Already offline: no request is attempted and the sale goes straight to local
                // printing and the outbox.
                if (!online) {
                    return counterPayGoOffline(method, body, tip, discountSum, disc, clientRef)
                }
                // An IOException means the connection dropped during the call, so the sale is
                // booked offline. Any other exception, such as an ApiError, only shows the error
                // and returns null without queuing.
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

    /**
     * Prints kitchen bon, pickup bon and receipt locally, flags each successful print in the
     * queued body, and queues a counter_pay entry with no items. The returned PayResponse is built
     * locally with total = cartTotal − discountSum + tip; for example a 12.00 cart with 1.20
     * discount and 1.00 tip gives 11.80. The cart is not cleared here; counterDone does that.
     */
    private suspend fun counterPayGoOffline(
        method: PayMethod, body: MutableMap<String, Any?>,
        tip: Double, discountSum: Double, disc: DiscountInfo?, clientRef: String
    ): PayResponse? {
        // Eigene Zahlarten brauchen immer den Server.
        if (method is PayMethod.Custom) {
            show(L("Keine Verbindung \u2014 eigene Zahlarten nur online"), true); return null
        }
        // Printed lines are built from a snapshot of the cart together with the current takeaway
        // flag.
        val items = printItems(cart.toList(), takeaway)
        val take = takeaway
        val kPrinted = offlinePrintKitchen("Theke", items, take)
        // kitchen_printed and the other flags record in the queued body that these slips were
        // already printed on the device.
        if (kPrinted > 0) body["kitchen_printed"] = 1
        val pPrinted = offlinePrintPickup("Theke", items)
        if (pPrinted > 0) body["pickup_printed"] = 1
        // A percentage discount adds its short form in parentheses; a discount without a
        // percentage shows only its name.
        val discLine = disc?.let { "Rabatt ${it.name}${it.percent?.let { p -> " (${it.short})" } ?: ""}" } ?: ""
        // Der Beleg wird als Barzahlung markiert, wenn bar kassiert wurde.
        val rPrinted = offlinePrintReceipt("Theke", items, tip, method is PayMethod.Cash, discountSum, discLine)
        if (rPrinted > 0) {
            body["receipt_printed"] = 1
            show(L("Offline kassiert \u00b7 Beleg gedruckt"))
        }
        // Queued under the counter name with an empty item list, so no offlineLocal entry is
        // created for the counter.
        outboxAdd(OutboxEntry(clientRef, "counter_pay", offlineBody(body), System.currentTimeMillis(), 0, "Theke", emptyList()))
        return PayResponse(
            true, null, null, null, cartTotal() - discountSum + tip, tip, null, hasTSE, null, false,
            0.0, null, rPrinted, null, L("offline"), null, true, null, null, null, discountSum,
            disc?.name
        )
    }

    // Nach einem Fehler bei Terminal- oder Instant-Zahlung: Warenkorb leeren,
    // Hinweis zeigen und den Stand neu laden.
    fun counterParked(name: String? = null) {
        cart.clear(); takeaway = false
        val n = name ?: L("Bestellung")
        show(n + L(" ist geparkt \u2014 unter \u201eOffen\u201c zahlen"), true)
        // force = true leaves out since, so the server sends the complete state.
        viewModelScope.launch { refresh(force = true) }
    }

    // Warenkorb nach abgeschlossener Zahlung leeren.
    fun counterDone() { cart.clear(); takeaway = false }

    /**
     * Runs for the ViewModel's lifetime. Each tick's exception is logged, so one failure does not
     * end the loop.
     */
    private fun startAutoUpdate() {
        viewModelScope.launch {
            while (true) {
                delay(15_000L)
                try {
                    autoUpdateTick()
                } catch (e: Exception) {
                    Log.w("TL", "auto-update: $e")
                }
            }
        }
    }

    /**
     * Eine langlebige Schleife im Zehn-Sekunden-Takt: prueft die Ruhe-Sperre und laedt das
     * Personal nur jede sechste Runde (etwa minuetlich) neu.
     */
    private fun startLockWatch() {
        viewModelScope.launch {
            var tick = 0
            delay(10_000L)
            while (true) {
                lockTick()
                tick++
                if (tick % 6 == 0 && phase is Phase.Staff && foreground && online &&
                    api.deviceToken != null && !ApiClient.demo && !debugLocalStaff
                ) loadStaff(quiet = true)
                delay(10_000L)
            }
        }
    }

    /**
     * Die Ruhe-Sperre greift nur an der Kasse (Phase Pos) und nur wenn eine Sperrzeit eingestellt
     * ist; nicht bei Server-Stau, laufender Sendung, im Demo-Modus oder mit lokalem Personal.
     */
    private fun lockWanted(): Boolean = cfg.pin_lock_min > 0 && phase is Phase.Pos &&
        !serverDown && !sending && !ApiClient.demo && !debugLocalStaff

    /**
     * Idle time is measured from Kiosk.lastTouch. For example, with pin_lock_min = 5 the kiosk is
     * overdue after 300,000 ms without a touch. If it is overdue but lockWanted is false (server
     * down, sending, demo), it only logs, at most once a minute.
     */
    private fun lockTick() {
        val idle = SystemClock.elapsedRealtime() - Kiosk.lastTouch
        val overdue = cfg.pin_lock_min > 0 && idle > cfg.pin_lock_min * 60_000L
        if (overdue && lockWanted()) { lockToPin(); return }
        if (overdue && phase is Phase.Pos && SystemClock.elapsedRealtime() - lockLogAt > 60_000L) {
            lockLogAt = SystemClock.elapsedRealtime()
            Log.i("TL", "Ruhe-Sperre wartet: online=$online api=$apiReachable sending=$sending demo=${ApiClient.demo} idle=${idle/1000}s")
        }
    }

    /** Sperrt die Kasse auf PIN-Eingabe. */
    fun lockToPin() {
        // Needs the Pos phase and a staff token. The token is kept, which lets unlockOffline take
        // its fast path while offline.
        if (phase !is Phase.Pos || api.staffToken == null) return
        lockedStaff = staff
        // Persisting the lock makes a restart come back to the staff list instead of the till.
        storeLocked(true)
        phase = Phase.Staff
        Log.i("TL", "PIN-Sperre")
        show(L("Kasse gesperrt — bitte PIN eingeben"))
        viewModelScope.launch { loadStaff() }      // Personalliste neu laden
    }

    /**
     * Keeps the observable flag and the pin_locked preference in step.
     */
    private fun storeLocked(on: Boolean) { pinLocked = on; prefs.edit().putBoolean("pin_locked", on).apply() }

    /**
     * The device token is part of the hash, so a PIN remembered under one device token no longer
     * matches after a new enrollment.
     */
    private fun pinHash(staffId: Int, pin: String) = sha256("${api.deviceToken}:$staffId:$pin")

    /** Offline-Gegenstueck der PIN merken und die Sperre aufheben. */
    private fun rememberPin(staffId: Int, pin: String) {
        // Remembers one person only: a new login replaces the previous staff id and hash.
        prefs.edit().putInt("pin_lock_staff", staffId)
            .putString("pin_lock_hash", pinHash(staffId, pin)).apply()
        storeLocked(false)
        lockedStaff = null
    }

    /** Offline entsperren – PIN gegen das gemerkte Gegenstueck ODER gegen den gecachten
     *  Listenwert (pin_off, SHA-256 mit pin_salt) pruefen – so kann sich jeder Bediener mit
     *  hinterlegter Offline-PIN anmelden, nicht nur wer die Kasse zuletzt offen hatte.
     *  true = Erfolg (lokale Sitzung). */
    private fun unlockOffline(s: StaffListItem, pin: String): Boolean {
        // Fast path: a staff token is still present and the same person whose PIN was remembered
        // on this device enters it again.
        val fastPath = api.staffToken != null && prefs.getInt("pin_lock_staff", 0) == s.id &&
            prefs.getString("pin_lock_hash", null) == pinHash(s.id, pin)
        val salt = prefs.getString("pin_salt", null)
        // List path: the staff list's pin_off must equal SHA-256 of "salt:id:pin", using the salt
        // stored by loadStaff. Without a salt this path never matches.
        val viaList = s.pin_off?.let { salt != null && sha256("$salt:${s.id}:$pin") == it } == true
        if (!fastPath && !viaList) {
            // "No offline PIN" is shown only when neither path could have applied for this person;
            // otherwise the message is a wrong PIN.
            show(if (s.pin_off == null && (api.staffToken == null || prefs.getInt("pin_lock_staff", 0) != s.id))
                L("Keine Verbindung — für diese Person ist noch keine Offline-PIN hinterlegt (einmal online anmelden).") else L("PIN falsch"), true)
            return false
        }
        // Reuses the full staff record from before the lock when it belongs to the same person,
        // and otherwise builds a minimal one from the list entry.
        staff = lockedStaff?.takeIf { it.id == s.id } ?: StaffInfo(s.id, s.name)
        rememberPin(s.id, pin)                     // ein Login pro Person genuegt → naechste Sperre offline
        // Without a server token this session is local only. onServerState asks for the PIN again
        // once the server is reachable.
        if (api.staffToken == null) offlineNoToken = true
        Log.i("TL", "PIN offline geprüft")
        // With no tables and no menu loaded there is nothing to sell from, so bootstrap is tried,
        // falling back to the cache. Otherwise the till opens directly.
        if (tables.isEmpty() && menu.isEmpty()) viewModelScope.launch { bootstrap() }
        else { phase = Phase.Pos; startPolling(); show(L("Offline angemeldet")) }
        return true
    }

    /**
     * Lowercase hex of the SHA-256 digest, two characters per byte.
     */
    private fun sha256(t: String) = MessageDigest.getInstance("SHA-256").digest(t.toByteArray())
        .joinToString("") { "%02x".format(it) }

    /**
     * Installs only when a newer version is known, the app owns the kiosk and the kiosk is active.
     * The device must be calm (no table, cart, send or outbox, and a minute without touch) unless
     * the update is mandatory. The same version is tried at most once per six hours (21,600,000
     * ms, kept in prefs across restarts), and a failed install waits ten minutes.
     */
    private suspend fun autoUpdateTick() {
        val info = appUpdate ?: return            // nur wenn eine neuere Version gemeldet ist
        if (autoInstalling || !Kiosk.isOwner(ctx) || !Kiosk.active) return
        // nach einem Fehlversuch erst nach zehn Minuten erneut
        val now = SystemClock.elapsedRealtime()
        if (now < autoNextTry) return
        val calm = currentTable == null && cart.isEmpty() && !sending && outbox.isEmpty() &&
            now - Kiosk.lastTouch > 60_000L
        if (!calm && !updateBlocked) return             // nur im Leerlauf, ausser das Update ist Pflicht
        // dieselbe Version hoechstens alle sechs Stunden versuchen, auch ueber Neustarts hinweg
        if (prefs.getString("auto_try_latest", null) == info.latest &&
            System.currentTimeMillis() < prefs.getLong("auto_try_until", 0)) return
        prefs.edit().putString("auto_try_latest", info.latest)
            .putLong("auto_try_until", System.currentTimeMillis() + 6L * 60 * 60_000L).apply()
        autoInstalling = true
        Log.i("TL", "auto-update: installiere ${info.latest}")
        // Uses the reported URL only when it ends in ".apk"; otherwise Kiosk.APK_URL.
        val url = info.url?.takeIf { it.endsWith(".apk") } ?: Kiosk.APK_URL
        val err = Kiosk.installApk(ctx, url)
        if (err != null) {
            Log.w("TL", "auto-update: $err")
            autoInstalling = false
            autoNextTry = now + 10 * 60_000L
        }
        // nach Erfolg bleibt autoInstalling gesetzt
    }

    /**
     * Wertet die gemeldete App-Version aus: appUpdate bei neuerer Version, updateBlocked wenn die
     * eigene Version unter dem gemeldeten Minimum liegt.
     */
    fun checkAppVersion(info: AppVersionInfo?) {
        // An empty or missing report clears both the update offer and the block.
        if (info == null || info.latest.isNullOrEmpty()) { appUpdate = null; updateBlocked = false; return }
        val current = ApiClient.appVersion
        // Example: current "3.9.34 (1045)" against min "3.9.40" gives a negative comparison, so
        // updateBlocked becomes true.
        updateBlocked = !info.min.isNullOrEmpty() && versionCompare(current, info.min!!) < 0
        appUpdate = if (versionCompare(current, info.latest) < 0) info else null
    }

    /**
     * Vergleicht "3.9.34 (1045)" gegen "3.9.40 (1058)" → <0 wenn a aelter, >0 wenn neuer.
     * Die Build-Nummer zaehlt nur, wenn beide Seiten eine haben. Die Stellen werden einzeln
     * numerisch verglichen – "3.10.0" ist neuer als "3.9.9".
     */
    fun versionCompare(a: String, b: String): Int {
        // Example: "3.10.0 (12)" gives [3, 10, 0] and 12. Spaces are removed and parts that are
        // not numbers count as 0.
        fun parse(s: String): Pair<List<Int>, Int?> {
            val parts = s.replace(" ", "").split("(")
            val nums = parts[0].split(".").map { it.toIntOrNull() ?: 0 }
            val build = parts.getOrNull(1)?.replace(")", "")?.toIntOrNull()
            return nums to build
        }
        val (numsA, buildA) = parse(a)
        val (numsB, buildB) = parse(b)
        // The shorter list is padded with zeros, so "3.9" and "3.9.0" compare equal.
        for (i in 0 until maxOf(numsA.size, numsB.size)) {
            val x = numsA.getOrElse(i) { 0 }
            val y = numsB.getOrElse(i) { 0 }
            if (x != y) return if (x < y) -1 else 1
        }
        // Example: "3.9.40 (1045)" against "3.9.40 (1058)" gives −1, while "3.9.40" against
        // "3.9.40 (1058)" gives 0.
        if (buildA != null && buildB != null && buildA != buildB) return if (buildA < buildB) -1 else 1
        return 0
    }

    // Liest die Debug-Schalter aus den Startparametern und führt die passenden Schritte aus.
    suspend fun start(debug: Map<String, String> = emptyMap()) {
        // Waits for loadCache so that cachedBootstrap and cachedStaff are filled before loadStaff
        // or bootstrap may need to fall back on them.
        cacheReady.await()
        // The staffhint debug path fakes a tenant and staff list and opens the staff screen
        // without any network call.
        if (debug.containsKey("staffhint")) {
            tenant = TenantInfo(1, "Demo-Café", "demo")
            device = DeviceInfo(1, 1, "Emulator")
            staffList = when (debug["staffhint"]) {
                "nopin" -> listOf(
                    StaffListItem(1, "Anna Beispiel", "Inhaber", has_pin = false, can_set_pin = true),
                    StaffListItem(2, "Ben Koch", "", has_pin = false, can_set_pin = false),
                )
                else -> emptyList()
            }
            debugLocalStaff = true
            debugPinSetup = debug["pinsetup"]
            staffHint = L("Noch keine Bedienung mit PIN angelegt. Im Admin unter Verkauf › POS-Einstellungen › Bedienungen & PINs eine Bedienung anlegen.")
            phase = Phase.Staff
            return
        }
        debug["demo"]?.let { scenario -> debug["sheet"]?.let { debugSheet = it }; startDemo(scenario); return }
        // Debug-Tuergriff: Demo-Kasse direkt starten.
        isDemo = prefs.getBoolean("demo_mode", false)
        // Each login shortcut runs only while there is still no device token, so demologin comes
        // before email, and email before enroll.
        if (api.deviceToken == null && debug["demologin"] != null) demoLogin("Emulator")
        if (api.deviceToken == null && debug["email"] != null) login(debug["email"]!!, debug["pw"] ?: "", debug["device"] ?: "Emulator")
        if (api.deviceToken == null && debug["enroll"] != null) {
            enroll(debug["enroll"]!!, debug["device"] ?: Build.MODEL ?: "Android")
        }
        // Debug-Tuergriff: automatisch einloggen.
        if (api.deviceToken != null && api.staffToken == null && debug["staff"] != null) {
            if (staffList.isEmpty()) loadStaff()
            val match = staffList.firstOrNull { it.id == debug["staff"]?.toIntOrNull() }
            if (match != null) staffLogin(match, debug["pin"] ?: "")
        }
        debug["printhost"]?.let { debugPrintHost = it }
        // Sends a test job with two copies, then twice to an unused port on the same host, logging
        // success, the last error and the time taken.
        debug["stationtest"]?.let { orderId ->
            val host = debugPrintHost ?: "10.0.2.2"
            val bytes = EscPos.build(
                listOf(
                    EscPos.Line.Text("Druckstation-Test", align = 'c', bold = true, big = true),
                    EscPos.Line.Text("Bon #$orderId · ${EscPos.stamp()}"),
                )
            )
            val job = ClaimedJob(
                id = 1, kind = "bon", title = "Test", printer = "Test-Drucker",
                host = host, port = 9100, copies = 2,
                data = Base64.encodeToString(bytes, Base64.NO_WRAP)
            )
            val ok = PrintStation.printJob(job)
            android.util.Log.i("TLTEST", "station ok=$ok")
            // Fehlerpfad: dieselbe Station an eine tote Adresse
            val dead = job.copy(id = 2, printer = "Tot", host = host, port = 9199, copies = 1)
            val deadOk = PrintStation.printJob(dead)
            android.util.Log.i("TLTEST", "station dead1=$deadOk err=${PrintStation.lastError}")
            val t0 = System.currentTimeMillis()
            val dead2 = PrintStation.printJob(dead.copy(id = 3, copies = 1))
            android.util.Log.i("TLTEST", "station dead2=$dead2 ms=${System.currentTimeMillis()-t0}")
        }
        // Picks the first screen: no device token leads to Login; no staff token or a persisted
        // lock leads to the staff list; otherwise the till is bootstrapped.
        if (api.deviceToken == null) {
            phase = Phase.Login
            return
        } else if (api.staffToken == null || pinLocked) {
            loadStaff()
        } else {
            bootstrap()
        }
        // Diagnose: Enroll-Strecke
        if (api.deviceToken == null && debug["enroll"] != null) {
            enroll(debug["enroll"]!!, debug["device"] ?: Build.MODEL ?: "Android")
        }
        // Replaces a rectangle labelled "Bar" with a fixed set of test shapes on the first room
        // and sets floor styles for the first two rooms.
        if (debug["shapetest"] != null && phase is Phase.Pos) {
            // Testet Namen und alle Formen.
            val floor = rooms.firstOrNull() ?: "Café"
            val terrasse = rooms.getOrNull(1) ?: floor
            shapes = shapes.filter { !(it.kind == "rect" && it.label == "Bar") } + listOf(
                ShapeInfo(9001, floor, "bar", "Bar", 20, 340, 460, 120),
                ShapeInfo(9002, floor, "plant", "", 560, 20, 70, 70),
                ShapeInfo(9003, floor, "plant", "", 20, 560, 90, 90),
                ShapeInfo(9004, floor, "wall", "", 0, 0, 1000, 14),
                ShapeInfo(9005, floor, "wall", "", 500, 480, 14, 220),
                ShapeInfo(9006, floor, "door", "", 700, 686, 90, 14),
                ShapeInfo(9007, floor, "window", "", 200, 0, 220, 14),
                ShapeInfo(9008, floor, "pillar", "", 600, 560, 50, 50),
                ShapeInfo(9009, floor, "stairs", "", 860, 560, 120, 80),
                ShapeInfo(9010, floor, "floor", "Lounge", 20, 480, 440, 200, null, "carpet"),
                ShapeInfo(9011, floor, "triangle", "Eingang", 700, 560, 100, 80),
                ShapeInfo(9012, floor, "circle", "Küche", 840, 20, 120, 120),
            )
            floors = mapOf(floor to (debug["floor"] ?: "tiles"), terrasse to "terrace")
        }
        debug["sheet"]?.let { debugSheet = it }
        // Orders three units of the first two extras-free products (the first one twice), waits
        // 1.5 s, then reopens the table and asks for the payment dialog.
        debug["paytest"]?.let { table ->
            if (phase is Phase.Pos) {
                // Bestellung an den Tisch senden, dann den Bezahldialog öffnen.
                currentTable = table
                val products = menu.flatMap { it.cats }.flatMap { it.products }.filter { it.extras.isEmpty() }
                products.take(2).forEach { add(it) }
                products.firstOrNull()?.let { add(it) }
                sendOrder()
                delay(1500)
                currentTable = table
                payRequest = true
                android.util.Log.i("TLTEST", "paytest table=$currentTable open=${open[table] != null}")
            }
        }
        // Sets online to false so that both sendOrder and pay take the offline paths, logs the
        // printed flags of the queued entries, and then replays the outbox unless stayoffline is
        // given.
        debug["printtest"]?.let { table ->
            if (phase !is Phase.Pos) return@let
            online = false
            currentTable = table
            val products = menu.flatMap { it.cats }.flatMap { it.products }.filter { it.extras.isEmpty() }
            products.take(2).forEach { add(it) }
            products.firstOrNull()?.let { add(it) }
            android.util.Log.i(
                "TLTEST",
                "print drucker=${printerList.joinToString(",") { "${it.name}@${it.host}:${it.port}" }}"
            )
            sendOrder()
            android.util.Log.i("TLTEST", "print order kitchen_printed=${outbox.lastOrNull()?.body?.get("kitchen_printed")}")
            val res = pay(PayMethod.Cash, SplitSelection("all", null, null, 1.0))
            android.util.Log.i("TLTEST", "print pay status=${res?.status} total=${res?.total} receipt_printed=${outbox.lastOrNull()?.body?.get("receipt_printed")}")
            if (debug["stayoffline"] != null) return@let
            online = true
            replayOutbox()
            android.util.Log.i("TLTEST", "print replay outbox=${outbox.size}")
        }
    }

    /** Speisekarte durchsuchen (Name/Kurzname, case-insensitive, max 80). */
    fun searchProducts(q: String): List<Pair<Product, String>> {
        // A blank query gives an empty list. Each hit is labelled "tab › category", and the search
        // stops at 80 hits.
        val needle = q.trim().lowercase()
        if (needle.isEmpty()) return emptyList()
        val out = mutableListOf<Pair<Product, String>>()
        menu.forEach { t -> t.cats.forEach { c ->
            c.products.forEach { p ->
                val hit = p.name.lowercase().contains(needle) ||
                    (p.short ?: "").lowercase().contains(needle)
                if (hit) {
                    out += p to "${t.name} › ${c.name}"
                    if (out.size >= 80) return out
                }
            }
        } }
        return out
    }

    // Bon
    var debugReceipt by mutableStateOf<Receipt?>(null)

    /** Demo-Modus: Mock-Daten statt Netz. Fälle: list/plan/table/order/guest/pay/orders/bon/pin/pinpad */
    private fun startDemo(v: String) {
        ApiClient.demo = true
        online = false
        tenant = TenantInfo(1, "Demo-Café", "demo")
        device = DeviceInfo(1, 1, "Emulator")
        staff = StaffInfo()
        rooms = listOf("Café")
        // 9 Tische im Raster mit zwei Spalten
        tables = (1..9).map { i ->
            val n = i.toString()
            TableInfo(i, n, "Café", 50 + (i - 1) % 2 * 210, 50 + (i - 1) / 2 * 150,
                0, 0, if (i % 4 == 0) "round" else "rect", if (i % 3 == 0) 6 else 4)
        }
        val extras = listOf(Extra(1, "Hafermilch", 0.5, 1), Extra(2, "Extra Shot", 0.8),
            Extra(3, "Sirup", 0.4), Extra(4, "Ohne Zucker", 0.0))
        // Six products per category priced 4.5 to 9.5. Only the first one carries the extras.
        fun prods(n: String) = (1..6).map { Product("$n$it", "$n $it", 3.5 + it, extras = if (it == 1) extras else emptyList()) }
        val cats = listOf("Kaffee", "Tee", "Kuchen", "Frühstück", "Mittag", "Getränke", "Wein")
        // Category ids are i*10+1 and i*10+2, so the two categories of each tab never share an id.
        menu = cats.mapIndexed { i, c -> MenuTab(i + 1, c,
            listOf(MenuCat(i * 10 + 1, c, prods(c)), MenuCat(i * 10 + 2, "$c extra", prods("$c x")))) }
        open = mapOf("3" to OpenSession(11, "2026-10-10 11:20:00", 7.80, listOf(
            OpenItem("k1", "Cappuccino", 2, 3.9, 7.8, 0.0, "", 1))))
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
        if (v == "pay") { currentTable = "3"; payRequest = true }
        if (v == "guest") { currentTable = "3"; payRequest = true; debugGuest = true }
        phase = Phase.Pos
        // Only the pin and pinpad cases go on to the staff screen; every other case stays on the
        // till.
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
            val b = mutableMapOf<String, Any?>(
                "username" to email, "email" to email,
                "password" to password, "device_name" to deviceName)
            if (tenantId != null) b["tenant_id"] = tenantId
            val r = api.callRaw("login", b, LoginResponse::class.java)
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
            // The code goes through enrollNormalize before it is sent.
            val b = mapOf("code" to enrollNormalize(code), "device_name" to deviceName)
            val r = api.callRaw("enroll", b, LoginResponse::class.java)
            api.deviceToken = r.device_token
            tenant = r.tenant; device = r.device
            applyDemoMode(false)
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
            // The token may have been stored outside this screen; reloading it and finding a new
            // one restarts the whole start sequence from Loading.
            api.reloadTokens()
            if (had == null && api.deviceToken != null) {
                phase = Phase.Loading
                viewModelScope.launch { start() }
            }
        }
    }

    // ===== Kiosk =====
    // Reports the locally chosen kiosk state to the server; a failed report only
    // clears the pending flag.
    fun setKioskLocal(on: Boolean) {
        // Marks the requested kiosk state as pending while the report is in flight. The state
        // response is not used.
        Kiosk.localPending = on
        viewModelScope.launch {
            try {
                api.callRaw("state", mapOf("since" to version, "menu_since" to menuVersion,
                                           "kiosk" to Kiosk.report(ctx), "kiosk_set" to if (on) "on" else "off"),
                            StateResponse::class.java)
            } catch (e: Exception) {
            } finally {
                // Reset in finally, so the pending mark is cleared whether the call succeeds,
                // fails or is cancelled.
                Kiosk.localPending = null
            }
        }
    }

    // ===== Enrollment =====
    fun retryEnroll(code: String, deviceName: String) {
        viewModelScope.launch {
            api.reloadTokens()
            if (api.deviceToken == null) {
                if (phase is Phase.Loading) phase = Phase.Login
                enroll(code, deviceName)
            }
        }
    }

    // ===== Demo mode =====
    private fun applyDemoMode(on: Boolean) { isDemo = on; prefs.edit().putBoolean("demo_mode", on).apply() }

    /**
     * The demo login returns both device and staff tokens, so it skips the staff list and goes
     * straight to bootstrap.
     */
    suspend fun demoLogin(deviceName: String) {
        try {
            val r = api.callRaw("demo_login", mapOf("device_name" to deviceName), LoginResponse::class.java)
            api.deviceToken = r.device_token; api.staffToken = r.staff_token
            tenant = r.tenant; device = r.device; staff = r.staff
            applyDemoMode(true)
            bootstrap()
        } catch (e: Exception) { show(e) }
    }

    // ===== Staff & Bootstrap =====
    suspend fun loadStaff(quiet: Boolean = false) {
        // On success the staff list and cache are refreshed and the staff screen is shown. A 401
        // drops both tokens and returns to Login. Other ApiErrors stay on the staff screen.
        // Transport failures fall back to the cached data.
        try {
            val r = api.callRaw("staff", emptyMap(), StaffListResponse::class.java)
            r.tenant?.let { tenant = it }
            r.device?.let { device = it }
            staffList = r.staff ?: emptyList()
            staffHint = r.hint?.takeIf { it.isNotBlank() }
            cachedStaff = staffList; saveCache()
            phase = Phase.Staff
            // The version is also checked when the server sends none but an update is pending, so
            // that a stale offer gets cleared.
            if (r.app != null || appUpdate != null) checkAppVersion(r.app)
            // The salt lets unlockOffline check any listed person's pin_off value while offline.
            r.pin_salt?.let { prefs.edit().putString("pin_salt", it).apply() }
        } catch (e: ApiError) {
            // A 401 on the staff call means the device itself was rejected, so the polling loop is
            // stopped as well.
            if (e.status == 401) { api.deviceToken = null; api.staffToken = null; pollJob?.cancel(); phase = Phase.Login }
            if (!quiet) show(e)
            if (e.status != 401) phase = Phase.Staff
        } catch (e: Exception) {
            // No connection: fall back to the cached data when there is any.
            val bc = cachedBootstrap
            if (bc != null) {
                if (tenant == null) applyBootstrap(bc)
                if (staffList.isEmpty()) staffList = cachedStaff
                phase = Phase.Staff
                if (online && !quiet) show(e)
            } else { show(e); phase = if (api.deviceToken == null) Phase.Login else Phase.Staff }
        }
    }

    // Einrichtung PIN nach Anmeldung MIT Passwort.
    // Hinterlegt die neue PIN und führt in die Kasse.
    suspend fun staffPinSetup(s: StaffListItem, password: String, pin: String, pin2: String): String? {
        // With local debug staff, the password "falsch" is refused and anything else opens the
        // till without a server.
        if (debugLocalStaff) {  // DEBUG: password check on device
            if (password == "falsch") return LL("Passwort falsch.", "Wrong password.")
            staff = StaffInfo(s.id, s.name); show(LL("PIN gespeichert", "PIN saved"), bad = false); phase = Phase.Pos; return null
        }
        return try {
            val r = api.callRaw("staff_pin_setup", mapOf("staff_id" to s.id, "password" to password, "pin" to pin, "pin2" to pin2), StaffLoginResponse::class.java)
            api.staffToken = r.staff_token
            staff = r.staff
            rememberPin(s.id, pin)
            show(LL("PIN gespeichert", "PIN saved"), bad = false)
            bootstrap()
            null
        } catch (e: ApiError) {
            e.message ?: L("Fehler")
        } catch (e: java.io.IOException) {
            L("Keine Verbindung")
        } catch (e: Exception) {
            e.message ?: e.toString()
        }
    }

    /**
     * Checks the PIN offline straight away while the cloud is down. An ApiError (such as a wrong
     * PIN) is a final answer and does not fall back. Other failures try the remembered PIN or list
     * hash instead.
     */
    suspend fun staffLogin(s: StaffListItem, pin: String): Boolean {
        if (serverDown) {
            return unlockOffline(s, pin)
        }
        return try {
            val response = api.callRaw(
                "staff_login",
                mapOf("staff_id" to s.id, "pin" to pin),
                StaffLoginResponse::class.java
            )
            api.staffToken = response.staff_token
            staff = response.staff
            rememberPin(s.id, pin)
            bootstrap()
            true
        } catch (e: ApiError) {
            show(e)
            false
        } catch (e: Exception) {
            // Server unreachable: fall back to the PIN remembered on this device.
            unlockOffline(s, pin)
        }
    }

    /**
     * Order matters: the data is applied and cached, the till is shown, polling starts and only
     * then is the outbox replayed. A non-401 error returns to the staff list only while still on
     * the Loading screen.
     */
    suspend fun bootstrap() {
        try {
            val b = api.callRaw("bootstrap", emptyMap(), Bootstrap::class.java)
            applyBootstrap(b)
            cachedBootstrap = b
            saveCache()
            phase = Phase.Pos
            startPolling()
            replayOutbox()
        } catch (e: ApiError) {
            // 401 here means the staff session expired while the device token is still valid.
            if (e.status == 401) {
                // Staff session expired: drop the token and go back to the staff list.
                api.staffToken = null
                loadStaff()
            } else {
                show(e)
                if (phase == Phase.Loading) {
                    phase = Phase.Staff
                    loadStaff()
                }
            }
        } catch (e: Exception) {
            // Transport failure with a cached bootstrap: the till runs on cached data and polling
            // starts, and it takes over once online again.
            val cached = cachedBootstrap
            if (cached != null) {
                // Offline: continue with the last cached bootstrap.
                applyBootstrap(cached)
                phase = Phase.Pos
                startPolling()
                show(L("Offline \u2014 Daten aus dem Zwischenspeicher"))
            } else {
                show(e)
                if (phase == Phase.Loading) {
                    phase = Phase.Staff
                    loadStaff()
                }
            }
        }
    }

    /**
     * Optional fields keep their current values when missing. open and viewing are set directly,
     * bypassing absorb, so offlineLocal is left untouched. Missing versions become -1, so the next
     * refresh asks for everything. applyMode runs last among the state updates and may reset the
     * table and cart.
     */
    private fun applyBootstrap(b: Bootstrap) {
        b.kiosk?.let { kiosk ->
            Kiosk.applyRemote(ctx, kiosk.on, kiosk.release == true)
        }
        tenant = b.tenant
        device = b.device
        staff = b.staff
        rooms = b.rooms
        tables = b.tables
        shapes = b.shapes ?: emptyList()
        menu = b.menu
        terminals = b.terminals
        hasTSE = b.tse
        printers = b.printers
        setPrinters(b.printer_list)
        b.bon_layout?.let { bonLayout = it }
        b.bon_layout_pickup?.let { bonLayoutPickup = it }
        b.discounts?.let { discounts = it }
        b.floors?.let { floors = it }
        b.cfg?.let { cfg = it }
        b.alerts?.let { alerts = it }
        open = b.open
        viewing = b.viewing
        version = b.version ?: -1
        menuVersion = b.menu_version ?: -1
        calls = b.calls ?: emptyList()
        checkAppVersion(b.app)
        applyMode(b.mode ?: "table", b.counter_takeaway)
        deviceMode = b.device_mode ?: ""
        prefetchImages()
    }

    /**
     * The server call's failure is ignored. The remembered PIN hash is deleted, so after a staff
     * logout the offline fast path no longer works for that person; the list hash still can.
     */
    suspend fun logoutStaff() {
        try {
            api.callRaw("staff_logout", emptyMap(), SimpleResponse::class.java)
        } catch (e: Exception) {
            // The local logout proceeds even if the server call fails.
        }
        api.staffToken = null
        staff = null
        storeLocked(false)
        lockedStaff = null
        prefs.edit().remove("pin_lock_staff").remove("pin_lock_hash").apply()
        currentTable = null
        cart.clear()
        pollJob?.cancel()
        phase = Phase.Staff
        loadStaff()
    }

    /**
     * Refuses while the outbox holds entries. Otherwise it clears tokens, cache, outbox, local
     * items, LAN data and demo mode, even if the server logout fails.
     */
    suspend fun logoutDevice() {
        // Unsent bookings would be lost, so refuse until the outbox is empty.
        if (outbox.isNotEmpty()) {
            show(
                L(
                    "{0} Buchungen sind noch nicht gesendet \u2014 erst mit Internet verbinden und warten, bis \u201eSync\u201c verschwindet.",
                    outbox.size
                ),
                true
            )
            return
        }
        try {
            api.callRaw("device_logout", emptyMap(), SimpleResponse::class.java)
        } catch (e: Exception) {
            // The local logout proceeds even if the server call fails.
        }
        api.deviceToken = null
        api.staffToken = null
        tenant = null
        device = null
        staff = null
        pollJob?.cancel()
        cachedBootstrap = null
        saveCache()
        outbox.clear()
        persistOutbox()
        offlineLocal.clear()
        lanReset()
        applyDemoMode(false)
        phase = Phase.Login
    }

    /**
     * Cancels any previous loop first. Ticks while offline are skipped, not queued.
     */
    fun startPolling() {
        pollJob?.cancel()
        // Refresh every 5 seconds while online.
        pollJob = viewModelScope.launch {
            while (true) {
                delay(5000L)
                if (online) {
                    refresh()
                }
            }
        }
    }

    /**
     * Without force, since and menu_since let the server answer with changed = false. With force
     * they are left out and the full state is requested.
     */
    suspend fun refresh(force: Boolean = false) {
        tick++
        val body = mutableMapOf<String, Any?>()
        if (force) {
        } else {
            body["since"] = version
            body["menu_since"] = menuVersion
        }
        body["kiosk"] = Kiosk.report(ctx)
        val tisch = currentTable
        if (tisch != null && tick % 12 == 0) body["tisch"] = tisch
        try {
            val s = api.callRaw("state", body, StateResponse::class.java)
            val sv = s.version
            // A missing version keeps the old one.
            if (sv != null) version = sv
            if (s.app != null || appUpdate != null) checkAppVersion(s.app)
            // Kiosk server-seitig setzen
            s.kiosk?.let { k ->
                Kiosk.applyRemote(ctx, k.on, k.release == true)
            }
            // Alarm-Toggles sofort übernehmen
            s.alerts?.let { a -> if (a != alerts) alerts = a }
            val mv = s.menu_version
            // The menu is only reloaded when a version was known before; the first reported
            // version is simply stored.
            if (mv != null && mv != menuVersion) {
                if (menuVersion >= 0) reloadMenu()
                menuVersion = mv
            }
            // A missing changed flag counts as changed, so only an explicit false skips the
            // update.
            if (s.changed != false) {
                absorb(s.open, s.viewing)
                // Each list is replaced only when it differs, which avoids needless recomposition.
                s.tables?.takeIf { it != tables }?.let { tables = it }
                s.shapes?.takeIf { it != shapes }?.let { shapes = it }
                s.floors?.takeIf { it != floors }?.let { floors = it }
                s.rooms?.takeIf { it != rooms }?.let { rooms = it }
                s.calls?.takeIf { it != calls }?.let { calls = it }
                s.alerts?.takeIf { it != alerts }?.let { alerts = it }
            }
            // Every successful poll retries pending offline work.
            if (outbox.isNotEmpty() || lanJournal.hasPending) replayOutbox()
        } catch (e: ApiError) {
            // A 401 sends the user back to the staff list. Every other error is silent, and the
            // next poll tries again.
            if (e.status == 401) { api.staffToken = null; phase = Phase.Staff; loadStaff() }
        } catch (_: Exception) {}
    }

    fun prefetchImages() {
        // Relative image paths get the server's base address in front; absolute http and https
        // URLs are kept.
        val urls = menu.flatMap { it.cats }.flatMap { it.products }
            .mapNotNull { it.img }
            .map { if (it.startsWith("http")) it else "https://pos.example" + it }
        // Die übergebenen Bild-URLs vorab in den Bild-Cache laden.
        viewModelScope.launch(Dispatchers.IO) {
            Images.prefetch(urls)
        }
    }

    /**
     * Null fields keep their current values. The fresh menu data is written back into
     * cachedBootstrap and saved, so an offline start uses it. Failures are ignored.
     */
    suspend fun reloadMenu() {
        try {
            val m = api.callRaw("menu", emptyMap(), MenuResponse::class.java)
            menu = m.menu ?: menu
            terminals = m.terminals ?: terminals
            printers = m.printers ?: printers
            setPrinters(m.printer_list)
            m.bon_layout?.let { bonLayout = it }
            m.bon_layout_pickup?.let { bonLayoutPickup = it }
            m.discounts?.let { discounts = it }
            m.cfg?.let { cfg = it }
            applyMode(m.mode, m.counter_takeaway)
            m.device_mode?.let { deviceMode = it }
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
            // The server journal is the truth: once nothing is queued, local items are dropped for
            // each table the server reports.
            this.open = open
            // Serverjournal schlägt alles Lokale
            if (outbox.isEmpty()) for (t in open.keys) offlineLocal.remove(t)
        }
        if (viewing != null) this.viewing = viewing
    }

    /**
     * Server items come first and locally booked items are appended.
     */
    fun openItems(t: String): List<OpenItem> = (open[t]?.items ?: emptyList()) + (offlineLocal[t] ?: emptyList())

    fun openTotal(t: String): Double = openItems(t).sumOf { it.total }

    /**
     * Example: open has tables 1 and 2 and offlineLocal has 2 and 5, giving 3, because table 2 is
     * counted only once.
     */
    fun openCount(): Int = open.size + offlineLocal.keys.count { open[it] == null }

    /**
     * Any cart parked for this table is restored, and a state call that names the table fetches
     * its latest journal in the background.
     */
    fun openTable(name: String) {
        Perf.mark("table")
        currentTable = name
        cart.clear()
        pendingCarts.remove(name)?.let { cart.addAll(it) }
        // Frischen Journal-Stand für den Tisch sofort holen
        viewModelScope.launch {
            try {
                val r = api.callRaw("state", mapOf("tisch" to name, "since" to version, "menu_since" to menuVersion), StateResponse::class.java)
                absorb(r.open, r.viewing)
            } catch (_: Exception) {}
        }
    }

    fun cartTotal(): Double = cart.sumOf { it.total }

    fun cartQty(): Int = cart.sumOf { it.qty }

    // ---- actions ----
    /** Close the open table, keeping its non-empty cart aside in
     *  [pendingCarts]. */
    fun closeTable() {
        val t = currentTable ?: return
        if (cart.isNotEmpty()) pendingCarts[t] = cart.toList()
        currentTable = null
        cart.clear()
        // Re-sync with the server; failures are ignored.
        viewModelScope.launch {
            try {
                // An empty tisch tells the server that no table is open; the response is not used.
                api.callRaw("state", mapOf("tisch" to "", "since" to version, "menu_since" to menuVersion), StateResponse::class.java)
            } catch (e: Exception) {
            }
        }
    }

    /** Adds one unit of a cart line, merging it into an existing line with
     *  the same key. */
    fun add(p: Product, extras: List<Extra> = emptyList(), comment: String = "", openPrice: Double? = null) {
        // Always one unit; repeated taps add to the line with the same key.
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
        // Lines without an open price carry no price key at all.
        m
    }

    // Sum of the cart lines that may be discounted.
    fun discountBase(): Double = cart.filter { !it.product.noDiscount }.sumOf { it.total }

    /**
     * Searches the menu lazily and returns the first match, or null if the product is no longer on
     * the menu.
     */
    fun productById(pid: String): Product? =
        menu.asSequence().flatMap { it.cats.asSequence() }.flatMap { it.products.asSequence() }
            .firstOrNull { it.id == pid }

    /** Discountable base of an open bill's items; unknown products count as
     *  discountable. */
    fun discountBaseOf(items: List<OpenItem>): Double =
        items.filter {
            // Only rows of kind "item" count. An unknown product counts as discountable because
            // null != true.
            it.kind == "item" && productById(it.pid)?.noDiscount != true
        }.sumOf { it.total }


    /**
     * The line is found by equality. A quantity that drops to 0 or below removes it; for example
     * qty 1 with d = −1 removes the line.
     */
    fun changeQty(line: CartLine, d: Int) {
        val i = cart.indexOf(line); if (i < 0) return
        val q = cart[i].qty + d
        if (q <= 0) cart.removeAt(i)
        else cart[i] = cart[i].copy(qty = q)
    }

    /** Put a removed line back at its old index, or merge its qty into the
     *  line with the same option-set if that was re-added meanwhile. */
    fun restoreLine(i: Int, line: CartLine) {
        val j = cart.indexOfFirst { it.key == line.key }
        if (j >= 0) {
            cart[j] = cart[j].copy(qty = cart[j].qty + line.qty)
        } else cart.add(i.coerceIn(0, cart.size), line)
    }

    /**
     * Only bumps the counter, which observers use as a signal.
     */
    fun openBon() { bonRequest++ }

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
        // Without a target table or with an empty cart nothing is sent.
        val table = tableOverride ?: currentTable ?: return
        if (cart.isEmpty()) return
        val atCounter = table == COUNTER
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
        // Already offline: booked locally without a request.
        if (!online) { orderOffline(body, table); return }
        try {
            val r = api.callRaw("order", body, OrderResponse::class.java)
            absorb(r.open, r.viewing)
            cart.clear()
            // The printed-bon note is added only when the server reports at least one bon.
            val bonTxt = if ((r.bons ?: 0) > 0) L(" · {0} Bon(s) gedruckt", r.bons) else ""
            if (atCounter) {
                // Theke order is parked: reset takeaway and tell where to pay it.
                takeaway = false
                buzz(longArrayOf(0, 25))
                show((r.tisch ?: L("Bestellung")) + L(" geparkt — unter „Offen“ zahlen") + bonTxt)
            } else {
                buzz(longArrayOf(0, 25))
                // Follows the server when it booked the order under a different table name.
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

    /** Auftrag offline buchen: Küchenbon lokal drucken und in den Nachtrag stellen. */
    private suspend fun orderOffline(body: Map<String, Any>, t: String, lost: Boolean = false) {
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
     * Local time formatted as "yyyy-MM-dd HH:mm:ss" in the German locale.
     */
    private fun localTime(ms: Long = System.currentTimeMillis()): String =
        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.GERMANY).format(java.util.Date(ms))

    /**
     * Marks a queued body as offline with a client timestamp, removes expect_v, and records which
     * device and staff booked it when these are known.
     */
    private fun offlineBody(body: Map<String, Any?>): Map<String, Any?> {
        val b = body.toMutableMap()
        b["offline"] = 1
        b["client_time"] = localTime()
        b.remove("expect_v")
        device?.let { b["offline_device_id"] = it.id }
        staff?.let { b["offline_staff_id"] = it.id }
        return b
    }

    /**
     * Builds the local items with the VAT rate for takeaway when the table is a to-go table or the
     * body's takeaway flag is 1. Counter entries are queued without items.
     */
    private fun queueOffline(action: String, body: Map<String, Any>, table: String, lines: List<CartLine>) {
        val items = lines.map {
            OpenItem(it.product.id, it.product.name, it.qty, it.unit, it.total,
                it.product.vatRate(isTogo(table) || body["takeaway"] == 1, it.extras), it.comment, 0L, "item")
        }
        // Falls back to a new random reference if the body has none.
        val ref = body["client_ref"] as? String ?: UUID.randomUUID().toString()
        // Thekenbuchungen gehen ohne Positionen in den Nachtrag.
        val queuedItems = if (table == COUNTER) emptyList<OpenItem>() else items
        outboxAdd(OutboxEntry(ref, action, offlineBody(body), System.currentTimeMillis(), 0, table, queuedItems))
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
        // Returns at once while a replay runs or while offline.
        if (syncing || !online) return
        // There is work only when the hub journal has pending entries, or when the outbox is
        // non-empty and not held back.
        if (!lanJournal.hasPending && (outbox.isEmpty() || lanHoldReplay)) return
        syncing = true
        try {
            // Kassen-Journal hat Vorrang vor dem Cloud-Nachtrag.
            if (lanJournal.hasPending) {
                // The hub's journal is replayed first, and the cloud outbox is left alone until
                // the journal is fully sent.
                val journalDone = replayJournal()
                // Journal nicht komplett gesendet → Cloud-Outbox nicht anfassen.
                if (!journalDone) return
            }
            if (outbox.isEmpty() || lanHoldReplay) return
            // Strict FIFO: a retryable error stops the loop so later entries never overtake the
            // head.
            while (outbox.isNotEmpty()) {
                val e = outbox[0]
                try {
                    val res = api.callRaw(e.action, e.body, PayResponse::class.java)
                    outbox.removeAt(0)
                    absorb(res.open, res.viewing)
                } catch (err: ApiError) {
                    when {
                        // attempts is raised on the entry in place; the entry stays at the head
                        // for the next run.
                        err.retry || err.status == 401 || err.status == 429 || err.status >= 500 -> {
                            e.attempts++; break
                        }
                        else -> { // abgelehnt → verwerfen, laut warnen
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
            // Written once after the loop, covering removals and attempt counts alike.
            persistOutbox()
            if (outbox.isEmpty()) {
                // With the queue drained, local items are dropped and the full state is reloaded.
                offlineLocal.clear()
                refresh(true)
            }
        } finally {
            syncing = false
        }
    }

    /**
     * Uses session 0 when the table has no server session, such as a table that exists only in
     * offlineLocal.
     */
    suspend fun pay(method: PayMethod, split: SplitSelection?, discountId: Int? = null): PayResponse? {
        val table = currentTable ?: return null
        val disc = discount(discountId)
        // Random client reference identifying this payment request.
        val clientRef = "p-" + UUID.randomUUID().toString().lowercase()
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
                // expect_v carries the session version the payment was based on; offlineBody
                // removes it when the payment is queued.
                open[table]?.v?.let { call["expect_v"] = it }
                // Offline, or the table only exists locally: take the offline path.
                val offline = !online || (open[table] == null && offlineLocal[table] != null)
                if (!offline) return try {
                    val resp = api.callRaw("pay", call, PayResponse::class.java)
                    absorb(resp.open, resp.viewing)
                    resp
                } catch (_: IOException) {
                    // Network failure: fall back to the offline path with the same client reference.
                    payGoOffline(method, table, disc, call, split, clientRef)
                } catch (e: Exception) {
                    show(e)
                    null
                }
                // Reached when offline or when the table exists only locally.
                payGoOffline(method, table, disc, call, split, clientRef)
            }

            is PayMethod.Terminal, is PayMethod.Instant -> {
                if (method is PayMethod.Terminal) call["terminal_id"] = method.id
                open[table]?.v?.let { call["expect_v"] = it }
                val resolvedTotal = when (split?.mode) {
                    "items" -> split.lines?.sumOf { it.unit * it.qty } ?: 0.0
                    "amount" -> split.amount ?: 0.0
                    else -> openTotal(table)
                }
                val base = resolvedTotal - (disc?.amountFor(resolvedTotal) ?: 0.0)
                call["amount"] = (split?.tip ?: 0.0) + base
                val entry = if (method is PayMethod.Terminal) "sumup_start" else "instant_start"
                try {
                    api.callRaw(entry, call, PayResponse::class.java)
                } catch (e: Exception) {
                    show(e)
                    null
                }
            }
        }
    }

    /**
     * Books the whole open bill of the table, server and local items together. Of the split it
     * uses only the tip. Example: open 30.00, discount 3.00, tip 2.00 gives amount 27.00 and a
     * queued amount of 29.00. The table is then removed from open and offlineLocal on this device.
     * Custom methods are refused.
     */
    private suspend fun payGoOffline(method: PayMethod, s: String, info: DiscountInfo?, map: MutableMap<String, Any?>, selection: SplitSelection?, s1: String): PayResponse? {
        var print_count = 0

        if (method is PayMethod.Custom) {
            show(L("Keine Verbindung — eigene Zahlarten nur online"), true)
            return null
        }else{
        // Receipt print plus pay intent in the local outbox.
        val open = openTotal(s);
        val discount = if (info != null) info.amountFor(discountBaseOf(openItems(s))) else 0.0
        val amount = open - discount
        map["amount"] = amount + (selection?.tip ?: 0.0)
        map["open_total"] = open
        val items = printItemsOpen(openItems(s))
        val tip = selection?.tip ?: 0.0
        val isCash = method is PayMethod.Cash
        val tag = info?.let { "Rabatt ${it.name}${if (it.percent != null) " (" + it.short + ")" else ""}" } ?: ""
        print_count = offlinePrintReceipt(s, items, tip, isCash, discount, tag)
        if (print_count > 0) {
            map["receipt_printed"] = 1
            show(L("Offline kassiert · Beleg gedruckt"))
        }
        val entry = OutboxEntry(s1, "pay", offlineBody(map), System.currentTimeMillis(), 0, s, emptyList())
            outboxAdd(entry)
            offlineLocal.remove(s)
            this.open = this.open - s
            return PayResponse(ok = true, total = amount + (selection?.tip ?: 0.0), tip = selection?.tip, tse = hasTSE, partial = false, remaining = 0.0, printed = print_count, status = L("offline"), paid = true, discount = discount, discount_name = info?.name)
        }
    }

    /**
     * A paid status updates the tables and nudges the print station. Any failure gives null.
     */
    suspend fun instantStatus(iid: Long): PayResponse? = try {
        val int = api.callRaw("instant_status", mapOf<String, Any?>("iid" to iid), PayResponse::class.java)
        if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick() }
        int
    } catch (_: Exception) { null }

    /** Cancels an instant payment; the response is returned only if it was already paid. */
    suspend fun instantCancel(iid: Long): PayResponse? = try {
        val int = api.callRaw("instant_cancel", mapOf<String, Any?>("iid" to iid), PayResponse::class.java)
        if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick(); int } else null
    } catch (_: Exception) { null }

    /** Confirms an instant payment; shows a message when it was not booked. */
    suspend fun instantConfirm(iid: Long): PayResponse? {
        return try {
            val int = api.callRaw("instant_confirm", mapOf<String, Any?>("iid" to iid), PayResponse::class.java)
            if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick(); int } else {
                show(L("Nicht gebucht") + " (${int.status ?: "?"})", true); null
            }
        } catch (e: Exception) { show(e); null }
    }

    /** Fetches the status of a SumUp checkout and takes over the returned table state. */
    suspend fun sumupStatus(ctid: String): PayResponse? {
        return try {
            val int = api.callRaw("sumup_status", mapOf<String, Any?>("ctid" to ctid), PayResponse::class.java)
            absorb(int.open, int.viewing)
            if (int.paid == true) PrintStation.kick()
            int
        } catch (_: Exception) { null }
    }

    /** Cancels a SumUp checkout; the response is returned only if it was already paid. */
    suspend fun sumupCancel(ctid: String): PayResponse? = try {
        val int = api.callRaw("sumup_cancel", mapOf<String, Any?>("ctid" to ctid), PayResponse::class.java)
        if (int.paid == true) { absorb(int.open, int.viewing); PrintStation.kick(); int } else null
    } catch (_: Exception) { null }

    /**
     * Needs a current table with a server session; otherwise false without a request. On success
     * the open table follows to the target, and the message depends on whether the bills were
     * merged.
     */
    suspend fun move(target: String): Boolean {
        val from = currentTable ?: return false
        val session_id = open[from]?.id ?: return false
        return try {
            val int = api.callRaw("move", mapOf<String, Any?>(
                "session_id" to session_id, "target" to target), SimpleResponse::class.java)
            absorb(int.open, int.viewing)
            currentTable = target
            show(
                if (int.merged == true) L("Zusammengelegt auf Tisch {0}", target)
                else L("Umgebucht auf Tisch {0}", target)
            )
            true
        } catch (e: Exception) { show(e); false }
    }

    /**
     * Returns the URL from the response, or null after showing the error.
     */
    suspend fun customer(token: String, name: String, address: String, anlass: String, personen: String) = try {
        api.callRaw("customer", mapOf("token" to token, "name" to name, "address" to address, "anlass" to anlass, "personen" to personen), SimpleResponse::class.java).url
    } catch (e: Exception) {
        show(e)
        null
    }

    /**
     * A printed count of 0 means no printer is set up for receipts.
     */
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
        // reopen is sent as 1 or 0.
        val body = mutableMapOf<String, Any?>("session_id" to r.id, "reason" to reason, "reopen" to (if (reopen) 1 else 0))
        if (!lines.isNullOrEmpty()) body["lines"] = lines
        val r2 = api.callRaw("storno", body, PayResponse::class.java)
        absorb(r2.open, r2.viewing)
        buzz(longArrayOf(0, 15, 40, 15))
        val part = !lines.isNullOrEmpty()
        show(
            (if (part) L("Teilstorno-Bon #") else L("Storno-Bon #")) + (r2.bon_no ?: 0) +
                (if (r2.signed == true) L(" · TSE-signiert") else "")
        )
        // The receipt list is reloaded so the new storno bon shows up.
        loadReceipts()
        true
    } catch (e: Exception) {
        show(e)
        false
    }

    /**
     * Failed bons take precedence over bons that have waited long; a single bon gets the singular
     * text.
     */
    fun getPrinterWarning(): String? {
        if (alerts.failed > 0) {
            val failed = alerts.failed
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
        // A table without a server session cannot be voided.
        val s = open[table] ?: run { show(L("Tisch ist nicht (mehr) offen"), true); return false }
        val sid = s.id
        if (ApiClient.demo) return demoVoid(table, it, qty)
        return try {
            val r = api.callRaw("void_item", mapOf("session_id" to sid, "order_id" to it.order_id,
                "pid" to it.pid, "unit" to it.unit, "memo" to it.memo, "qty" to qty, "reason" to reason), VoidResponse::class.java)
            absorb(r.open, r.viewing)
            buzz(longArrayOf(0, 25))
            show(L("Storniert") + (if ((r.bons ?: 0) > 0) L(" · Storno-Bon gedruckt") else ""))
            // Closes the table when the server reports it empty and it is the open table with an
            // empty cart.
            afterVoid(table, r.empty == true)
            true
        } catch (e: Exception) {
            show(e); false
        }
    }

    /** Leerer Tisch wird geschlossen, außer er ist gerade offen und der Warenkorb nicht leer. */
    private fun afterVoid(table: String, empty: Boolean) {
        // Closes only the emptied table when it is the one being edited and its cart has no
        // lines, so unsent cart lines and other open tables are kept.
        if (empty && currentTable == table && cart.isEmpty()) closeTable()
    }

    /** Demo-Modus: Positionsmenge lokal senken, gestrichen wenn 0. */
    private fun demoVoid(table: String, it: OpenItem, qty: Int): Boolean {
        val s = open[table] ?: return false
        // Items match on order_id, pid and memo. Example: qty 3 with 1 voided leaves qty 2 at
        // total unit × 2, and a quantity of 0 removes the item.
        val items = s.items.mapNotNull { x ->
            if (x.order_id == it.order_id && x.pid == it.pid && x.memo == it.memo) {
                val left = x.qty - qty
                if (left > 0) x.copy(qty = left, total = x.unit * left) else null
            } else x
        }
        // An empty bill removes the table; otherwise the session total is recomputed from the
        // remaining items.
        open = if (items.isEmpty()) open - table
        else open + (table to s.copy(items = items, total = items.sumOf { x -> x.total }))
        show(L("Storniert"))
        afterVoid(table, items.isEmpty())
        return true
    }

    /** Druckt eine Zwischenrechnung. */
    suspend fun printPreview(table: String) {
        // Needs a server session on the table.
        val sid = open[table]?.id ?: run { show(L("Nichts offen"), true); return }
        try {
            val r = api.callRaw("print_preview", mapOf("session_id" to sid), SimpleResponse::class.java)
            show(if ((r.printed ?: 0) > 0) L("Zwischenrechnung gedruckt") else L("Kein Drucker"))
        } catch (e: Exception) {
            show(e)
        }
    }

    // ── Ausverkauft ────────────────────────────────────────────────
    suspend fun setSoldOut(p: Product, on: Boolean) {
        // After the reload, the server's new menu_version is adopted so the next poll does not
        // reload the menu again.
        try {
            val r = api.callRaw("sold_out", mapOf("pid" to p.id, "on" to if (on) 1 else 0), SoldOutResponse::class.java)
            buzz(longArrayOf(0, 25))
            show(if ((r.sold_out ?: 0) == 1) L("{0} ist ausverkauft", p.name) else L("{0} wieder verfügbar", p.name))
            reloadMenu()
            r.menu_version?.let { menuVersion = it }
        } catch (e: Exception) { show(e) }
    }

    // ── Kassenbuch ─────────────────────────────────────────────────
    suspend fun cashStatus(): CashStatus? = try {
        api.callRaw("cash_status", emptyMap(), CashStatusResponse::class.java).status
    } catch (e: Exception) { show(e); null }

    /**
     * Kind "in" is labelled as a deposit and any other kind as a withdrawal.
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
            // The date and print keys are only sent when given.
            val p = mutableMapOf<String, Any>(); if (date != null) p["date"] = date; if (print) p["print"] = 1
            val r = api.callRaw("day_report", p, DayReport::class.java)
            // Printing with no printed report counts as a warning.
            if (print) show(if (r.printed > 0) LL("Bericht gedruckt","Report printed") else L("Kein Drucker mit „Rechnungen drucken“"), bad = r.printed == 0)
            r
        } catch (e: Exception) { show(e); null }
    }

    suspend fun dayClose(date: String, counted: Double?, lift: Double, note: String, print: Boolean): DayReport? {
        return try {
            val p = mutableMapOf<String, Any>("date" to date, "lift" to lift, "note" to note, "print" to if (print) 1 else 0)
            // counted is sent only when the cash count was entered.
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
            receipts = r.receipts ?: emptyList()
        } catch (e: Exception) { show(e) }
    }

    /**
     * Returns the added printer from the refreshed list by id, or null. An already existing
     * printer is reported by name, or by host when it has no name.
     */
    suspend fun addPrinter(name: String, host: String, port: Int, width: Int, bons: Boolean, receipts: Boolean): PrinterInfo? {
        return try {
            val form = mapOf("name" to name, "host" to host, "port" to port, "width_chars" to width, "print_bons" to if (bons) 1 else 0, "print_receipts" to if (receipts) 1 else 0)
            val r = api.callRaw("printer_add", form, PrinterAddResponse::class.java)
            setPrinters(r.printer_list); r.printers?.let { printers = it }
            if (r.exists == true) show(L("Drucker gibt es schon: „{0}“", r.name ?: host))
            printerList.firstOrNull { it.id == r.id }
        } catch (e: Exception) { show(e); null }
    }

    /** Druckt einen Testbon direkt auf dem Drucker [p]. */
    suspend fun printTestBon(p: PrinterInfo): Boolean {
        val lines = listOf(
            EscPos.Line.Text(tenant?.name ?: "Musterkasse", align = 'c', bold = true, big = true),
            EscPos.Line.Text(L("Testbon · {0}", p.name), align = 'c'),
            EscPos.Line.Hr,
            EscPos.Line.Kv(L("Adresse"), "${p.host}:${p.port}"),
            EscPos.Line.Kv(L("Breite"), L("{0} Zeichen", p.width_chars)),
            EscPos.Line.Kv(L("Zeit"), EscPos.stamp()),
            EscPos.Line.Hr,
            EscPos.Line.Text(L("Wenn du das liest, passt alles."), align = 'c')
        )
        // Sent straight to the printer's host and port from this device, not through the server.
        return EscPos.send(EscPos.build(lines, p.width_chars, p.cut, false), p.host, p.port)
    }

    suspend fun loadPrintJobs(retry: Int? = null) {
        try {
            // A retry id is sent only when given; otherwise the form is empty.
            val form = if (retry != null) mapOf("retry" to retry) else emptyMap<String, Any?>()
            val r = api.callRaw("print_jobs", form, PrintJobsResponse::class.java)
            printJobs = r.jobs ?: emptyList()
            printAgents = r.agents_online ?: emptyList()
        } catch (e: Exception) { show(e) }
    }

    suspend fun loadCalls() {
        try {
            val r = api.callRaw("calls", emptyMap(), CallsResponse::class.java)
            calls = r.open ?: emptyList()
            callsDone = r.done ?: emptyList()
        } catch (e: Exception) { show(e) }
    }

    /**
     * The call disappears from the list at once. It is then replaced by the server's list, and
     * loadCalls reloads both open and done calls.
     */
    suspend fun ackCall(c: WaiterCall) {
        calls = calls.filterNot { it.id == c.id }
        try { val r = api.callRaw("call_ack", mapOf("call_id" to c.id), StateResponse::class.java)
            r.version?.let { version = it }; absorb(r.open, r.viewing); calls = r.calls ?: emptyList(); loadCalls()
        } catch (e: Exception) { show(e) }
    }

    suspend fun scan(code: String): ScanResponse? {
        return try { api.callRaw("scan", mapOf("code" to code), ScanResponse::class.java) }
        catch (e: Exception) { show(e); null }
    }

    /**
     * Gutschein einlösen. Null = Fehlschlag.
     */
    suspend fun voucherRedeem(
        code: String?,
        amount: Double,
        table: String? = null,
    ): VoucherRedeemResponse? {
        // Einlösung gehört zur Tischzeche (wie stamp): Tischname -> session_id.
        val tisch = table ?: currentTable
        // A redemption belongs to a table's bill, so it needs a table with a server session.
        if (tisch == null) {
            show(L("Bitte zuerst einen Tisch mit offenen Positionen öffnen"), bad = true)
            return null
        }
        val sid = open[tisch]?.id
        if (sid == null) {
            show(L("Bitte zuerst einen Tisch mit offenen Positionen öffnen"), bad = true)
            return null
        }
        return try {
            val r = api.callRaw(
                "voucher_redeem",
                mapOf("session_id" to sid, "code" to code, "amount" to amount),
                VoucherRedeemResponse::class.java,
            )
            absorb(r.open, r.viewing)
            val hinweis = L(
                "Gutschein: {0} eingelöst · Rest {1}",
                eur(r.used ?: 0.0), eur(r.voucher_remaining ?: 0.0),
            ) + if (r.partial == true) {
                L(" · Tisch offen {0}", eur(r.remaining ?: 0.0))
            } else {
                L(" · Tisch bezahlt, Bon #{0}", r.bon_no ?: 0)
            }
            show(hinweis)
            // A partly paid table is opened in the editor only when the caller named a different
            // table. A fully paid table is deselected.
            if (r.partial == true) {
                // Tisch bleibt offen -> ihn in der Erfassung zeigen; bezahlt -> abwählen.
                if (table != null && currentTable != tisch) openTable(tisch)
            } else if (currentTable == tisch) {
                currentTable = null
            }
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    /** Tischzeche: Gutschein über [amount] verkaufen (bucht auf den Tisch). */
    suspend fun voucherSell(
        amount: Double,
        recipient: String?,
        purchaser: String?,
        email: String?,
        table: String? = null,
    ): VoucherSellResponse? {
        // Without a table (given or current) nothing is sent and no message is shown.
        val tisch = table ?: currentTable ?: return null
        // The server may book the voucher on a differently named table; currentTable then follows.
        return try {
            val r = api.callRaw(
                "voucher_sell",
                mapOf(
                    "tisch" to tisch, "amount" to amount, "recipient" to recipient,
                    "purchaser" to purchaser, "email" to email,
                ),
                VoucherSellResponse::class.java,
            )
            absorb(r.open, r.viewing)
            // Bucht der Server auf einen anderen Tisch -> mitziehen.
            r.tisch?.let { t -> if (t != tisch) currentTable = t }
            show(
                L("Gutschein {0} auf Tisch gebucht", r.code ?: "") +
                    if (r.mailed == true) L(" · E-Mail gesendet") else "",
            )
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    /**
     * Stempelkarte stempeln. Geht immer an den Server; Tisch und session_id
     * des aktuellen Tisches gehen mit (leer bzw. 0 ohne Tisch).
     */
    suspend fun stamp(code: String?, qty: Int): ScanResponse? {
        return try {
            // Without a table, or with a table that has no session, session 0 and an empty table
            // name are sent.
            val sid = currentTable?.let { open[it]?.id } ?: 0L
            val r = api.callRaw(
                "stamp", mapOf("code" to code, "qty" to qty, "tisch" to (currentTable ?: ""), "session_id" to sid),
                ScanResponse::class.java,
            )
            show(L("Gestempelt: {0}/{1}", r.progress ?: 0, r.required ?: 0))
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    /** Prämie einlösen. Geht wie stamp() immer an den Server. */
    suspend fun reward(code: String?): ScanResponse? {
        return try {
            // Tisch mitschicken wie stamp().
            val tisch = currentTable
            val r = api.callRaw(
                "reward", mapOf("code" to code, "tisch" to (tisch ?: "")),
                ScanResponse::class.java,
            )
            show(L("Prämie eingelöst"))
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    // ============= LAN <-> Cloud-Weiche =============
    private val lanHolder = mutableStateOf<LanInfo?>(null)

    // Hub-Erreichbarkeit im Client-Modus (null = unbekannt)
    private val lanHubOkHolder = mutableStateOf<Boolean?>(null)

    /**
     * Backed by a Compose state holder so the UI sees changes. Only takeLan, lanAttach and
     * lanReset change it.
     */
    var lan: LanInfo?
        get() = lanHolder.value
        private set(value) { lanHolder.value = value }

    /**
     * null means unknown, true means the last LAN sync with the hub worked, false means it failed.
     */
    var lanHubOk: Boolean?
        get() = lanHubOkHolder.value
        private set(v) { lanHubOkHolder.value = v }

    // Journal und Client-Zustand werden einmal lazy im App-Verzeichnis angelegt.
    private val lanJournal: LanJournal by lazy {
        // Created on first use, since dir needs the application context.
        LanJournal(File(dir, "lan_journal.json"))
    }
    private val lanState: LanClientState by lazy { LanClientState(File(dir, "lan_state.json")) }

    /** Cloud gilt als down: Offline ODER Server nicht erreichbar. */
    val serverDown: Boolean get() = !online || !apiReachable

    /** Gueltige LAN-Daten am Geraet. */
    val lanValid: Boolean get() = lan?.valid() == true

    /** Dieses Geraet ist der LAN-Hub. */
    val isLanHub: Boolean get() = lanValid && lan?.isHub == true

    /** Dieses Geraet haelt sich an einen Hub (Client-Modus). */
    private val lanClientMode: Boolean
        get() = lanValid && !(lan?.isHub ?: false) && !(lan?.hub_ip ?: "").isNullOrEmpty()

    /**
     * LAN-Zustand, solange die Cloud down ist: Hub, Client mit erreichbarem Hub
     * (Active) oder ohne (Alone), sonst Off.
     */
    enum class LanStatus { Off, Hub, Active, Alone }

    /**
     * Example: cloud down and a valid client setup with lanHubOk still null gives Off until the
     * first sync result arrives. When the cloud is up, the status is always Off.
     */
    val lanStatus: LanStatus
        get() = when {
            !serverDown || !lanValid -> LanStatus.Off
            isLanHub -> LanStatus.Hub
            !lanClientMode -> LanStatus.Off
            lanHubOk == true -> LanStatus.Active
            lanHubOk == false -> LanStatus.Alone
            else -> LanStatus.Off
        }

    /** Im Client-Modus das Replay bis 60 s nach [lanBackAt] zurueckhalten. */
    private val lanHoldReplay: Boolean
        get() = lanClientMode && System.currentTimeMillis() - lanBackAt < LAN_HOLD_MS

    /**
     * Liest die gespeicherten LAN-Daten aus den Prefs, setzt den Client-Zustand
     * zurueck und haengt die Hooks an den ApiClient.
     */
    private fun lanAttach() {
        // Unreadable stored LAN data leaves lan null.
        try {
            prefs.getString("lan", null)?.let { s ->
                lan = ApiClient.gson.fromJson(s, LanInfo::class.java)
                lanAuth = lanAuthOf(lan)
            }
        } catch (e: Exception) {
            // Unlesbare gespeicherte LAN-Daten werden ignoriert.
        }
        // since 0 makes the first pull start from the beginning of the hub's sequence.
        lanState.since = 0
        lanState.applied.clear()
        ApiClient.lanIpProvider = { LanNet.wifiIpv4(ctx) }
        // Hooks des ApiClient: Verarbeitung auf dem Main-Thread.
        ApiClient.onLan = { info ->
            viewModelScope.launch { takeLan(info) }
        }
        // Called directly on the main thread; from other threads it is posted into viewModelScope.
        ApiClient.onReach = { ok ->
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
                onApiReach(ok)
            else viewModelScope.launch { onApiReach(ok) }
        }
    }

    /**
     * Missing secret or date become "" and a missing hub id becomes 0; invalid data gives no auth
     * at all.
     */
    private fun lanAuthOf(l: LanInfo?): LanAuthCfg? =
        if (l == null || !l.valid()) null else LanAuthCfg(l.secret ?: "", l.date ?: "", l.hub_device_id ?: 0)

    internal fun takeLan(l: LanInfo) {
        // Written to prefs only when it changed, but the auth and the hub role are refreshed every
        // time.
        if (l != lan) {
            lan = l
            prefs.edit().putString("lan", ApiClient.gson.toJson(l)).apply()
        }
        lanAuth = lanAuthOf(l)
        // Hub: Journal auf den Tag der LAN-Daten umstellen.
        if (l.valid() && l.isHub) {
            // On the hub the journal moves to the day of the LAN data.
            l.date?.let { lanJournal.rollDay(it) }
        }
        syncLanHub()
    }

    internal fun onApiReach(ok: Boolean) {
        // Repeated reports of the same state are ignored.
        if (ok == apiReachable) return
        // Vorherigen Down-Zustand merken, damit onServerState den Wechsel erkennt.
        val wasDown = serverDown
        apiReachable = ok
        onServerState(wasDown)
    }

    // Server wieder erreichbar: PIN neu abfragen, Outbox nachreichen
    internal fun onServerState(wasDown: Boolean) {
        // Acts only on the change from down to up.
        if (wasDown && !serverDown) {
            if (offlineNoToken) {
                offlineNoToken = false
                if (api.staffToken == null && phase is Phase.Pos) {
                    phase = Phase.Staff
                    show(L("Verbindung zur\u00fcck \u2014 bitte PIN erneut eingeben"))
                    viewModelScope.launch { loadStaff() }
                }
            }
            // Hub reachability is unknown again once the cloud is back.
            lanHubOk = null
            // The hub replays its journal and outbox at once.
            if (isLanHub) {
                viewModelScope.launch { replayOutbox() }
                return
            }
            // A client holds its replay for the hold period, shows its queued items locally in the
            // meantime, and replays right after the hold ends.
            if (lanClientMode) {
                lanBackAt = System.currentTimeMillis()
                lanHoldView()
                viewModelScope.launch { delay(LAN_HOLD_MS + 500); replayOutbox() }
            }
        }
    }

    // Offline-Ansicht aus der Outbox: offene Bestellungen je Tisch, bezahlte Tische fallen heraus
    private fun lanHoldView() {
        val map = LinkedHashMap<String, List<OpenItem>>()
        for (entry in outbox) {
            val table = entry.table ?: continue
            // Entries the hub already confirmed are not shown again; a confirmed payment still
            // removes its table.
            if (lanState.confirmed.contains(entry.id)) {
                if (entry.action == "pay") map.remove(table)
                continue
            }
            when (entry.action) {
                "order" -> if (table != "Theke") {
                    val items = entry.items
                    if (!items.isNullOrEmpty()) map[table] = (map[table] ?: emptyList()) + items
                }
                "pay" -> map.remove(table)
            }
        }
        // Replaces all local items with the rebuilt view.
        offlineLocal.clear()
        offlineLocal.putAll(map)
    }

    var foreground = false
        set(on) {
        // The hub role is re-evaluated first, then the lock check after a long background spell,
        // then the LAN loop restarts.
        field = on
        syncLanHub()   // Hub-Rolle folgt Konfiguration/Token/Vordergrund
        if (!on) { bgSince = SystemClock.elapsedRealtime() }
        else {
            // SICHERHEIT: nach Hintergrund > 60 s → PIN-Sperre
            if (bgSince > 0 && lockWanted() && SystemClock.elapsedRealtime() - bgSince > 60_000) lockToPin()
            bgSince = 0
        }
        lanJob?.cancel(); lanJob = null
        // Runs one tick right away and then one every LAN_TICK_MS while in the foreground.
        if (on) lanJob = viewModelScope.launch { lanTick(); while (true) { delay(LAN_TICK_MS); lanTick() } }
    }

    // Hub-Adresse auf loopback (alle Kassen auf einem Rechner): Hub und Bake lauschen nur dort.
    private val lanLoop: java.net.InetAddress? get() = lan?.hub_ip?.takeIf { it.startsWith("127.") }?.let { java.net.InetAddress.getByName(it) }

    // Hub-Rolle folgt den Bedingungen; idempotent.
    private fun syncLanHub() {
        // Only a foreground hub device with a device token, a device record and no demo mode
        // serves the LAN.
        val want = foreground && isLanHub
            && api.deviceToken != null && !ApiClient.demo && device != null  // DEMO darf KEIN Hub sein
        if (want) {
            // The server is created once. When it is created, the journal's pending entries are
            // applied so this device shows what clients already sent.
            val hub = lanHub ?: LanHubServer(
                journal = lanJournal, auth = { lanAuth },
                onNew = { ents -> viewModelScope.launch { onHubEntries(ents) } },
                bind = lanLoop,
            ).also { lanHub = it; applyLan(lanJournal.pending()) }
            // A start failure is only logged; lanTick calls this again while the server is not
            // running.
            if (!hub.running) try { hub.start(); Log.i("TLLAN", "Hauptkasse lauscht auf 8723") } catch (e: Exception) { Log.w("TLLAN", "Port 8723 nicht möglich: $e") }
            // The beacon announces the port the server actually bound, or the default port while
            // it is not yet bound.
            val beacon = lanBeacon ?: LanBeacon(ctx, authProvider = { lanAuth }, hubPort = { hub.localPort.takeIf { it > 0 } ?: LanInfo.DEFAULT_PORT }, bind = lanLoop).also { lanBeacon = it }
            if (!beacon.running) try { beacon.start() } catch (e: Exception) { Log.w("TLLAN", "Rundruf-Port 8724 nicht möglich: $e") }
        } else {
            // Stops and drops both when the conditions no longer hold.
            lanHub?.stop(); lanHub = null
            lanBeacon?.stop(); lanBeacon = null
        }
    }

    /**
     * Client entries show up locally at once, and are passed on to the cloud when it is reachable.
     */
    internal fun onHubEntries(ents: List<LanEntry>) { applyLan(ents); if (!serverDown) viewModelScope.launch { replayOutbox() } }

    private fun applyLan(ents: List<LanEntry>) {
        // Nothing is applied without a device record or without entries.
        val d = device ?: return
        if (ents.isEmpty()) return
        // LanApply merges the entries into offlineLocal and open while tracking applied ids. open
        // is reassigned only when something changed.
        val nv = LanApply.apply(ents, d.id, lanState.applied, offlineLocal, open)
        if (nv.changed) open = nv.open
        lanState.save()
    }

    // ---- Outbox ----
    private fun outboxAdd(e: OutboxEntry) {
        outbox.add(e); persistOutbox()
        // On the hub every queued entry is also added to the journal. A client in LAN mode pushes
        // to the hub at once instead of waiting for the next tick.
        if (isLanHub) { device?.let { lanJournal.append(listOf(lanEntryOf(e, it))) } }          // Hub: lokaler Spool
        else if (lanClientMode && serverDown) viewModelScope.launch { lanTick() }                // Client: sofort senden
    }

    /**
     * A missing table becomes "" and missing items an empty list, and the time uses the same
     * format as offlineBody.
     */
    private fun lanEntryOf(e: OutboxEntry, d: DeviceInfo) = LanEntry(
        id = e.id, device_id = d.id, device_name = d.name,
        action = e.action, body = e.body, table = e.table ?: "", items = e.items ?: emptyList(),
        created_at = localTime(e.createdAt))

    private suspend fun lanTick() {
        // On the hub a tick only restarts the server if it stopped.
        if (isLanHub) {
            val hub = lanHub
            if (hub == null || !hub.running) syncLanHub()
            return
        }
        val hub = lan
        val dev = device
        if (
                !foreground ||
                        !lanClientMode ||
                        hub == null ||
                        dev == null ||
                        !serverDown ||
                        phase !is Phase.Pos ||
                        ApiClient.demo
        ) {
            // Leaving LAN conditions because the cloud is back resets the hub status to unknown.
            if (!serverDown) lanHubOk = null
            return
        }
        if (lanTicking) return
        lanTicking = true
        try {
            // The client state is reset when the hub's day or device id differ from the stored
            // ones.
            lanState.resetFor(hub.date ?: "", hub.hub_device_id ?: 0)
            // A missing address, secret or date ends the tick quietly.
            val hubIp = hub.hub_ip ?: return
            val lanClient = LanClient(hubIp, hub.hubPort, hub.secret ?: return, hub.date ?: return)
            // Bestätigungen für Einträge, die nicht mehr in der Ausgangsliste stehen, verwerfen.
            lanState.prune(outbox.mapTo(HashSet()) { it.id })
            // Only entries the hub has not confirmed are pushed again.
            val pending = outbox.filter { it.id !in lanState.confirmed }
            val pushed =
                    pending.map { lanEntryOf(it, dev) }
            val (ack, back) =
                    withContext(Dispatchers.IO) {
                        // Network I/O runs on the IO dispatcher, off the main thread.
                        pullFromHub(pushed, lanClient, dev, lanState.since)
                    }
            lanState.confirmed.addAll(ack)
            // Entries the hub marks as replayed are not applied again.
            applyLan(back.entries.filter { it.replayed != true })
            lanState.since = back.seq
            lanState.save()
            lanHubOk = true
        } catch (e: Exception) {
            // Cancellation is rethrown so the cancelled loop really stops.
            if (e is CancellationException) throw e
            lanHubOk = false
            // Nur bei Fehler: höchstens alle zehn Sekunden per Rundruf nach der Hauptkasse suchen.
            val now = SystemClock.elapsedRealtime()
            // After a failure, discovery runs at most every 10 seconds.
            if (now - lanFindAt <= 10_000) return
            lanFindAt = now
            val found =
                    withContext(Dispatchers.IO) {
                        findHub(hub)
                    }
            // A hub found at a different address or port is stored through takeLan, so later ticks
            // use it.
            if (found != null && (found.first != hub.hub_ip || found.second != hub.hubPort)) {
                Log.i("TLLAN", "Hauptkasse per Rundruf gefunden: ${found.first}:${found.second}")
                takeLan(hub.copy(hub_ip = found.first, port = found.second))
            }
        } finally {
            lanTicking = false
        }
    }

    // Ein LAN-Sync-Durchlauf gegen den Hub: Front-Outbox → Hub (Push), dann Pull ab `since`.
    // Bei Sequenz-Reset des Hubs (Pull-Antwort-`seq` < `since`) einmal komplett ab 0 nachladen.
    private fun pullFromHub(pending: List<LanEntry>, cli: LanClient, d: DeviceInfo, since: Int): Pair<List<String>, LanPullResponse> {
        // Example: since 40 but the hub answers with seq 3 after a restart, so everything is
        // pulled again from 0.
        val accepted = if (pending.isNotEmpty()) cli.push(d.id, pending).accepted else emptyList()
        val first = cli.pull(since)
        val pull = if (first.seq < since) cli.pull(0) else first
        return accepted to pull
    }

    // Hub im LAN über Geheimnis und Hub-Geräte-ID suchen; fehlende Werte werden zu "" bzw. 0.
    // Liegt die Hub-Adresse auf loopback, wird nur dort gefragt, nicht per Rundruf.
    private fun findHub(l: LanInfo): Pair<String, Int>? = LanDiscovery.find(l.secret ?: "", l.hub_device_id ?: 0,
        targets = lanLoop?.let { listOf(java.net.InetSocketAddress(it, LanDiscovery.PORT)) })

    /**
     * Returns true only when every pending journal entry was sent or marked. A retryable error or
     * a transport failure returns false at once and keeps the rest for later.
     */
    private suspend fun replayJournal(): Boolean {
        if (lanReplaying) return false
        lanReplaying = true
        try {
            for (s in lanJournal.pending()) {
                // Nicht erlaubte Aktionen werden nur als nachgetragen markiert.
                if (s.action !in LanHubServer.ALLOWED_ACTIONS) {
                    lanJournal.markReplayed(s.id)
                    continue
                }
                try {
                    val resp = api.callRaw(s.action, s.body, PayResponse::class.java)
                    lanJournal.markReplayed(s.id)
                    absorb(resp.open, resp.viewing)
                } catch (e: ApiError) {
                    // These statuses mean the entry may succeed later, so it stays unmarked.
                    if (e.retry || e.status == 401 || e.status == 429 || e.status >= 500) return false // nicht quittieren: später neu
                    // Fachliche Ablehnung: als nachgetragen markieren, melden und mit dem
                    // nächsten Eintrag weitermachen.
                    lanJournal.markReplayed(s.id)
                    show(L("Nachtrag abgelehnt: {0} — siehe Belege in der Verwaltung", e.message), true)
                    // Die Ablehnung an den Server melden; Fehler dabei werden ignoriert.
                    try { api.callRaw("sync_error", mapOf(
                            "orig_action" to s.action,
                            "body" to LanJson.gson.toJson(s.body),
                            "error" to (e.message ?: ""),
                            "client_time" to (s.created_at ?: localTime()),
                    ), SimpleResponse::class.java) } catch (_: Exception) {}
                } catch (_: Exception) {
                    // Andere Fehler: Eintrag bleibt offen und wird später erneut versucht.
                    return false
                }
            }
            // After a full pass the journal rolls to the LAN data's day.
            val due = lan?.date
            if (due != null) {
                lanJournal.rollDay(due)
            }
            // With the cloud outbox also empty, local items are dropped and the full state is
            // reloaded.
            if (outbox.isEmpty()) {
                offlineLocal.clear()
                refresh(true)
            }
            return true
        } finally {
            lanReplaying = false
        }
    }

    /**
     * Stops the hub and beacon and removes all LAN data, both stored and in memory.
     */
    private fun lanReset() {
        lanHub?.stop()
        lanHub = null
        lanBeacon?.stop()
        lanBeacon = null
        lan = null
        lanAuth = null
        lanHubOk = null
        prefs.edit().remove("lan").apply()
        lanJournal.clear()
        lanState.clear()
    }

    /**
     * An ApiError shows its message, an IOException shows "no connection", and anything else its
     * message or class text. It is always shown as a warning.
     */
    fun show(e: Exception) {
        Log.w("TL", "err", e)
        val m =
                when (e) {
                    is ApiError -> e.message ?: L("Fehler")
                    is IOException -> L("Keine Verbindung")
                    else -> e.message ?: e.toString()
                }
        show(m, true)
    }

    fun buzz(pattern: LongArray) = Haptics.buzz(pattern)

    /** Shows a toast; it is cleared after 2.6 s unless another message replaced it. */
    fun show(m: String, bad: Boolean = false) {
        // Warnings add a distinct vibration pattern.
        if (bad) buzz(longArrayOf(0, 40, 60, 40))
        toast = m
        toastBad = bad
        viewModelScope.launch {
            delay(2600)
            // Cleared only if the same text is still shown, so a newer message keeps its full 2.6
            // s.
            if (toast == m) toast = null
        }
    }

    /**
     * The current values are captured before switching to the single IO strand, so each write
     * stores the state at the moment of the call, and writes happen in call order. A null
     * bootstrap deletes its file.
     */
    private fun saveCache() {
        val cachedBootstrap = cachedBootstrap
        val staffList = staffList
        val dir = dir
        viewModelScope.launch(ioSerial) {
            try {
                if (cachedBootstrap != null) File(dir, "bootstrap.json").writeText(ApiClient.gson.toJson(cachedBootstrap))
                else File(dir, "bootstrap.json").delete()
                File(dir, "staff.json").writeText(ApiClient.gson.toJson(staffList))
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Runs once through cacheReady on the IO strand. Unreadable files are ignored and leave the
     * defaults.
     */
    private fun loadCache() {
        try {
            File(dir, "bootstrap.json").takeIf { it.exists() }?.let {
                cachedBootstrap = ApiClient.gson.fromJson(it.readText(), Bootstrap::class.java)
            }
            File(dir, "staff.json").takeIf { it.exists() }?.let {
                cachedStaff = ApiClient.gson.fromJson(
                    it.readText(),
                    object : TypeToken<List<StaffListItem>>() {}.type,
                )
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Written synchronously on the calling thread; write errors are ignored.
     */
    private fun persistOutbox() {
        try {
            File(dir, "outbox.json").writeText(ApiClient.gson.toJson(outbox.toList()))
        } catch (e: Exception) {
        }
    }

    /**
     * Entries are appended to the current outbox. It runs in an init block before any loop starts,
     * so the first replay sees them.
     */
    private fun loadOutbox() {
        try {
            File(dir, "outbox.json").takeIf { it.exists() }?.let {
                val l: List<OutboxEntry> = ApiClient.gson.fromJson(
                    it.readText(),
                    object : TypeToken<List<OutboxEntry>>() {}.type,
                )
                outbox.addAll(l)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * The screen state machine; the UI chooses its screen from the current Phase.
     */
    sealed class Phase {
        object Loading : Phase()
        object Login : Phase()

        /** Login matched several tenants; the user picks one. */
        data class Choose(
            val list: List<TenantChoice>,
            val email: String,
            val pw: String,
            val device: String,
        ) : Phase()

        object Staff : Phase()
        object Pos : Phase()
    }

    // Cache wird im Hintergrund geladen; wer ihn braucht, wartet auf dieses Deferred
    private val cacheReady = viewModelScope.async(ioSerial) { loadCache() }

    /**
     * The outbox is loaded before the update and lock loops start.
     */
    init {
        loadOutbox()
        startAutoUpdate()
        startLockWatch()
    }

    init {
        // lanAttach runs last, after every field it uses has been initialized.
        lanAttach()
    }
}
