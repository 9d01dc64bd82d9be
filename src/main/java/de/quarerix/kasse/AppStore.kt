package de.quarerix.kasse

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class AppStore(app: Application) : AndroidViewModel(app) {
    companion object {
        const val COUNTER = "Theke"
        /**
         * 3000 ms is 3 s, and LAN_HOLD_MS is 60 s.
         */
        const val LAN_TICK_MS = 3000L
        const val LAN_HOLD_MS = 60_000L
        const val TOGO = "To Go"
    }

    enum class Tab { Tables, Orders, Calls, Scan, More }

    /**
     * This is a getter, so it calls getApplication on every access instead of holding its own
     * reference.
     */
    private val ctx: Context get() = getApplication()
    private val prefs = ctx.getSharedPreferences("tl_prefs", Context.MODE_PRIVATE)
    val api = ApiClient(ctx)

    var online by mutableStateOf(false)
    var apiReachable by mutableStateOf(true)
        private set
    val reach = Reachability(ctx) { online ->
        val wasDown = serverDown
        this.online = online
        viewModelScope.launch { reachUpdate(wasDown, online) }
    }

    // Anfangszustand aus der Erreichbarkeit übernehmen
    init {
        // Init blocks and property initializers run in declaration order, so reach is already
        // built here, and later properties are not yet set.
        online = reach.online
    }

    var phase by mutableStateOf<Phase>(Phase.Loading)

    var device by mutableStateOf<DeviceInfo?>(null)
    var staff by mutableStateOf<StaffInfo?>(null)
    var tenant by mutableStateOf<TenantInfo?>(null)
    var staffList by mutableStateOf<List<StaffListItem>>(emptyList())
    var staffHint by mutableStateOf<String?>(null)
    val staffAdminUrl: String?
        get() = tenant?.slug?.takeIf { it.isNotEmpty() }?.let { "https://pos.example/$it/geraete#bedienungen" }
    var isDemo by mutableStateOf(false)
    private var tick = 0

    var menu by mutableStateOf<List<MenuTab>>(emptyList())
    var rooms by mutableStateOf<List<String>>(emptyList())
    var shapes by mutableStateOf<List<ShapeInfo>>(emptyList())
    var tables by mutableStateOf<List<TableInfo>>(emptyList())
    var terminals by mutableStateOf<List<Terminal>>(emptyList())
    var hasTSE by mutableStateOf(false)
    var printers by mutableStateOf(0)
    var open by mutableStateOf<Map<String, OpenSession>>(emptyMap())
    var viewing by mutableStateOf<Map<String, Viewing>>(emptyMap())

    var currentTable by mutableStateOf<String?>(null)
    val cart = mutableStateListOf<CartLine>()
    var toast by mutableStateOf<String?>(null)
    var toastBad by mutableStateOf(false)
    var moveRequest by mutableStateOf(false)
    val outbox = mutableStateListOf<OutboxEntry>()
    val offlineLocal = mutableStateMapOf<String, List<OpenItem>>()
    /**
     * This is plain state, so changing it does not trigger recomposition.
     */
    var syncing = false
    var tab by mutableStateOf(Tab.Tables)
    var receipts by mutableStateOf<List<Receipt>>(emptyList())
    var printJobs by mutableStateOf<List<PrintJob>>(emptyList())
    var printAgents by mutableStateOf<List<String>>(emptyList())
    var appearance by mutableStateOf(prefs.getString("appearance", "system") ?: "system")
    /**
     * The state changes at once, while apply writes the preference in the background.
     */
    fun setAppearanceValue(v: String) { appearance = v; prefs.edit().putString("appearance", v).apply() }
    var showPlan by mutableStateOf(false)
    fun togglePlan() { showPlan = !showPlan }
    var calls by mutableStateOf<List<WaiterCall>>(emptyList())
    var callsDone by mutableStateOf<List<WaiterCall>>(emptyList())

    var appUpdate by mutableStateOf<AppUpdate?>(null)
    var updateBlocked by mutableStateOf(false)
    /**
     * This is an empty string when no update has been dismissed.
     */
    var dismissedUpdate by mutableStateOf(prefs.getString("dismissedUpdate", "") ?: "")
    private var pollJob: Job? = null
    private var version = -1
    private var menuVersion = -1
    private var cachedStaff: List<StaffListItem> = emptyList()
    private var autoNextTry = 0L

    var mode by mutableStateOf("table")
    var askTakeaway by mutableStateOf(true)
    var takeaway by mutableStateOf(false)
    var debugOpenPay by mutableStateOf(false)
    var discounts by mutableStateOf<List<Any>>(emptyList())
    var floors by mutableStateOf<Map<String, Any>>(emptyMap())
    var bonLayout = BonLayout.FALLBACK
        private set
    var bonLayoutPickup = BonLayout.FALLBACK_PICKUP
        private set
    var debugPinSetup: String? = null
    var debugPinPad = false
    var debugSheet by mutableStateOf<Any?>(null)
    var debugGuest = false
    var debugLocalStaff = false
    private var debugPrintHost: String? = null
    private var offlineNoToken = false

    var cfg by mutableStateOf(PosCfg.FALLBACK)
        private set
    var alerts by mutableStateOf(PrintAlerts())
        private set
    var printerList by mutableStateOf<List<Any>>(emptyList())
        private set
    var deviceMode by mutableStateOf("")
        private set

    // Ein einziger IO-Strang, damit Cache-Zugriffe nacheinander laufen
    private val ioSerial = Dispatchers.IO.limitedParallelism(1)
    private var cachedBootstrap: Bootstrap? = null
    private var lockedStaff: StaffInfo? = null
    private var lockLogAt = 0L
    private var bgSince = 0L
    private var foreground = false

    init {
        loadOutbox()
        startAutoUpdate()
        startLockWatch()
    }

    var autoInstalling by mutableStateOf(false)
    /**
     * This is restored from preferences and is false when never stored.
     */
    var pinLocked by mutableStateOf(prefs.getBoolean("pin_locked", false))
        private set

    // Cache wird im Hintergrund geladen; wer ihn braucht, wartet auf dieses Deferred
    private val cacheReady = viewModelScope.async(ioSerial) { loadCache() }

    var debugReceipt by mutableStateOf<Any?>(null)

    /**
     * This is a plain map, not observed by Compose.
     */
    private val pendingCarts = HashMap<String, List<CartLine>>()
    private var bonRequest by mutableIntStateOf(0)

    var orderReview by mutableStateOf(false)
    var sending by mutableStateOf(false)

    var lan by mutableStateOf<Any?>(null)
    var lanHubOk by mutableStateOf<Boolean?>(null)
    /**
     * Built on first access, not when the view model is created.
     */
    private val lanJournal by lazy { LanJournal(ctx) }
    private val lanState by lazy { LanClientState(ctx) }

    private var lanBackAt: Long = 0
    private var lanFindAt: Long = 0
    private var lanTicking: Boolean = false
    /**
     * Marked volatile so that a write on one thread is visible to reads on other threads.
     */
    @Volatile
    private var lanAuth: LanAuthCfg? = null
    private var lanBeacon: LanBeacon? = null
    private var lanHub: LanHubServer? = null
    private var lanJob: Job? = null
    private var lanReplaying = false

    /**
     * This runs last among the init blocks, so every LAN field above already holds its initial
     * value when lanAttach runs.
     */
    init {
        lanAttach()
    }
}
