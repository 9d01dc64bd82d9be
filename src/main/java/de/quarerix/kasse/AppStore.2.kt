package de.quarerix.kasse

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.io.File

/**
 * App-Zustand der Kasse.
 */
class AppStore(application: Application) : AndroidViewModel(application) {

    enum class Tab { Tables, Orders, Calls, Scan, More }

    private val prefs: SharedPreferences = application.getSharedPreferences("tl", Context.MODE_PRIVATE)
    private val api = ApiClient(application)

    val cart = mutableStateListOf<CartLine>()

    var appUpdate by mutableStateOf<AppVersionInfo?>(null)
    var updateBlocked by mutableStateOf(false)

    // "Update nicht jetzt" je angebotener Version merken; wird in den Prefs
    // gespeichert.
    var dismissedUpdate by mutableStateOf("")
    /**
     * Stores an empty string when no update is offered.
     */
    fun dismissUpdate() { dismissedUpdate = appUpdate?.latest ?: ""; prefs.edit().putString("dismissedUpdate", dismissedUpdate).apply() }
    var menuVersion = 0
    var version = 0
    var cachedBootstrap: Bootstrap? = null
    var cachedStaff = listOf<StaffListItem>()

    /** Optionaler Testdrucker-Host. */
    var debugPrintHost: String? = null

    private val dir get() = File(ctx.filesDir, "tl").apply { mkdirs() }

    /**
     * Matches "To Go" alone or followed by a space, so "To Gold" does not count.
     */
    fun isTogo(t: String) = t == "To Go" || t.startsWith("To Go ")

    var askTakeaway by mutableStateOf(false)
    var mode by mutableStateOf("table")
    var takeaway by mutableStateOf(false)
    var debugOpenPay by mutableStateOf(false)
    var discounts by mutableStateOf(emptyList<DiscountInfo>())
    var floors by mutableStateOf(mapOf<String, String>())
    fun discount(id: Int?) = id?.let { i -> discounts.firstOrNull { it.id == i } }

    var bonLayout: BonLayout = BonLayout.DEFAULT
    var bonLayoutPickup: BonLayout = BonLayout.DEFAULT
    var debugSheet by mutableStateOf<String?>(null)
    var alerts by mutableStateOf(PrintAlerts())
    var cfg by mutableStateOf(PosCfg())

    var printerList by mutableStateOf<List<PrinterInfo>>(emptyList())
    /** Druckerliste setzen, optional Debug-Host ersetzen. */
    fun setPrinters(pl: List<PrinterInfo>?) {
        // A null list keeps the previous printerList rather than clearing it.
        if (pl == null) return
        // When debugPrintHost is set, every printer gets that host. Otherwise the entries are kept
        // as they are.
        printerList = pl.map { info -> debugPrintHost?.let { info.copy(host = it) } ?: info }
    }

    val isCounterMode: Boolean get() = mode == "counter"
    var deviceMode by mutableStateOf("table")

    suspend fun setDeviceMode(m: String) {
        try {
            val response = api.callRaw("device_mode", mapOf("mode" to m), MenuResponse::class.java)
            deviceMode = m
            // The server's reported mode is applied here, not the requested one, so deviceMode and
            // mode can differ. Nothing changes unless the call succeeds.
            applyMode(response.mode, response.counter_takeaway)
            buzz(longArrayOf(0L, 25L))
            show(
                if (m == "counter") L("Sofortverkauf aktiv")
                else if (m == "table") L("Tische aktiv")
                else L("Betriebsvorgabe aktiv")
            )
        } catch (e: Exception) {
            // On failure, deviceMode and mode stay as they were.
            show(e)
        }
    }

    fun isCounter(t: String) = t == "Theke" || t.startsWith("Nr. ")

    // Übernimmt den Betriebsmodus; bei einem Wechsel werden Tisch, Warenkorb
    // und Tab zurückgesetzt.
    private fun applyMode(m: String?, ask: Boolean?) {
        if (ask != null) askTakeaway = ask
        // A null or unchanged mode keeps the current table and cart. A null ask keeps the previous
        // askTakeaway.
        if (m != null && m != mode) {
            mode = m
            currentTable = null
            cart.clear()
            takeaway = false
            tab = Tab.Tables
        }
    }
}
