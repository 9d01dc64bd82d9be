package de.quarerix.kasse

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppStore(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences
    private val api: ApiClient
    private val cart: SnapshotStateList<CartLine>
    private val outbox: SnapshotStateList<OutboxEntry>
    private val offlineLocal: SnapshotStateMap<String, List<OpenItem>>

    var bonLayoutPickup: BonLayout? = null
        private set

    private var cachedBootstrap: Bootstrap? = null
    private var lockedStaff: StaffInfo? = null
    private var pollJob: Job? = null
    private var version: Int = -1
    private var menuVersion: Int = -1
    private var bonLayout: BonLayout? = null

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
            // The PIN is remembered only after the server accepted it, so an offline unlock checks
            // a PIN that was valid.
            rememberPin(s.id, pin)
            bootstrap()
            true
        } catch (e: ApiError) {
            // An ApiError means the server answered and rejected the login, so there is no offline
            // fallback here. Only other exceptions fall back to the remembered PIN.
            show(e)
            false
        } catch (e: Exception) {
            // Server unreachable: fall back to the PIN remembered on this device.
            unlockOffline(s, pin)
        }
    }

    suspend fun bootstrap() {
        try {
            val b = api.callRaw("bootstrap", emptyMap(), Bootstrap::class.java)
            applyBootstrap(b)
            // The cache is written only after applyBootstrap finished without throwing, so the
            // offline fallback never reuses data that failed to apply.
            cachedBootstrap = b
            saveCache()
            phase = Phase.Pos
            startPolling()
            replayOutbox()
        } catch (e: ApiError) {
            if (e.status == 401) {
                // Staff session expired: drop the token and go back to the staff list.
                api.staffToken = null
                loadStaff()
            } else {
                show(e)
                // Only the initial load drops back to the staff list. A failed refresh while
                // already in Pos keeps the current screen.
                if (phase == Phase.Loading) {
                    phase = Phase.Staff
                    loadStaff()
                }
            }
        } catch (e: Exception) {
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
        setPrinters(b.printers)
        setPrinters(b.printer_list)
        // Optional fields keep their previous values when the server omits them, while shapes and
        // calls are reset to empty.
        b.bon_layout?.let { bonLayout = it }
        b.bon_layout_pickup?.let { bonLayoutPickup = it }
        b.discounts?.let { discounts = it }
        b.floors?.let { floors = it }
        b.cfg?.let { cfg = it }
        b.alerts?.let { alerts = it }
        open = b.open
        viewing = b.viewing
        // -1 marks a version the server did not send.
        version = b.version ?: -1
        menuVersion = b.menu_version ?: -1
        calls = b.calls ?: emptyList()
        checkAppVersion(b.app)
        applyMode(b.mode ?: "table", b.counter_takeaway)
        deviceMode = b.device_mode ?: ""
        prefetchImages()
    }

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
        // The cleared cache is persisted so the next device login cannot fall back to this
        // device's old data.
        cachedBootstrap = null
        saveCache()
        outbox.clear()
        persistOutbox()
        offlineLocal.clear()
        lanReset()
        applyDemoMode(false)
        phase = Phase.Login
    }

    fun startPolling() {
        // Cancelling first keeps a single polling loop when startPolling is called again.
        pollJob?.cancel()
        // Refresh every 5 seconds while online.
        pollJob = viewModelScope.launch {
            while (true) {
                // The delay comes first, so the first refresh happens 5 seconds after start. The
                // loop ends only when it is cancelled or viewModelScope is cleared.
                delay(5000L)
                if (online) {
                    refresh()
                }
            }
        }
    }
}
