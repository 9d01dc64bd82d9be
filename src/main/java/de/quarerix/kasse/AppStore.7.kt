package de.quarerix.kasse

import android.app.Application
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// This excerpt shows part of the class AppStore: the kiosk, enrolment, demo login,
// staff loading and PIN setup routines. Members declared in other parts and used here:
//   private val ctx: Context
//   val online: Boolean
//   var phase: Phase
//   var device: DeviceInfo?
//   var staff: StaffInfo?
//   var tenant: TenantInfo?
//   var staffList: List<StaffListItem>
//   fun setStaffHint(s: String?)
//   fun setDemo(z: Boolean)
//   val appUpdate: AppVersionInfo?
//   val menuVersion: Int
//   val version: Int
//   private fun rememberPin(staffId: Int, pin: String)
//   fun checkAppVersion(info: AppVersionInfo?)
//   suspend fun enroll(code: String, deviceName: String): Boolean
//   suspend fun bootstrap()
//   private fun applyBootstrap(b: Bootstrap)
//   fun show(e: Exception)
//   fun show(m: String, bad: Boolean)
//   private fun saveCache()
//   sealed class Phase
class AppStore(application: Application) : AndroidViewModel(application) {

    val api: ApiClient

    private var pollJob: Job? = null
    private val prefs: SharedPreferences

    // ===== Kiosk =====
    // Reports the locally chosen kiosk state to the server; a failed report only
    // clears the pending flag.
    fun setKioskLocal(on: Boolean) {
        // The pending flag is set before the request and cleared in finally, whether the report
        // succeeds or fails.
        Kiosk.localPending = on
        viewModelScope.launch {
            try {
                api.callRaw("state", mapOf("since" to version, "menu_since" to menuVersion,
                                           "kiosk" to Kiosk.report(ctx), "kiosk_set" to if (on) "on" else "off"),
                            StateResponse::class.java)
            } catch (e: Exception) {
            } finally {
                Kiosk.localPending = null
            }
        }
    }

    // ===== Enrollment =====
    fun retryEnroll(code: String, deviceName: String) {
        viewModelScope.launch {
            api.reloadTokens()
            // Enrolment runs only if reloading the stored tokens still leaves no device token.
            if (api.deviceToken == null) {
                if (phase is Phase.Loading) phase = Phase.Login
                enroll(code, deviceName)
            }
        }
    }

    // ===== Demo mode =====
    private fun applyDemoMode(on: Boolean) { setDemo(on); prefs.edit().putBoolean("demo_mode", on).apply() }

    suspend fun demoLogin(deviceName: String) {
        try {
            val r = api.callRaw("demo_login", mapOf("device_name" to deviceName), LoginResponse::class.java)
            // Tokens and identity are stored before bootstrap() runs.
            api.deviceToken = r.device_token; api.staffToken = r.staff_token
            tenant = r.tenant; device = r.device; staff = r.staff
            applyDemoMode(true)
            bootstrap()
        } catch (e: Exception) { show(e) }
    }

    // ===== Staff & Bootstrap =====
    suspend fun loadStaff(quiet: Boolean = false) {
        try {
            val r = api.callRaw("staff", emptyMap(), StaffListResponse::class.java)
            r.tenant?.let { tenant = it }
            r.device?.let { device = it }
            staffList = r.staff ?: emptyList()
            setStaffHint(r.hint?.takeIf { it.isNotBlank() })
            // The cache is refreshed only after a successful load, so the offline fallback shows
            // the last good list.
            cachedStaff = staffList; saveCache()
            phase = Phase.Staff
            // Also called with null when an update is already known, not only when the server
            // sends app info.
            if (r.app != null || appUpdate != null) checkAppVersion(r.app)
            r.pin_salt?.let { prefs.edit().putString("pin_salt", it).apply() }
        } catch (e: ApiError) {
            // A 401 means the device tokens are no longer accepted, so both are dropped, polling
            // stops and the user goes back to login. Any other error keeps the staff screen.
            if (e.status == 401) { api.deviceToken = null; api.staffToken = null; pollJob?.cancel(); phase = Phase.Login }
            if (!quiet) show(e)
            if (e.status != 401) phase = Phase.Staff
        } catch (e: Exception) {
            // No connection: fall back to the cached data when there is any.
            val bc = cachedBootstrap
            if (bc != null) {
                // Cached data only fills gaps: tenant and staff list already in memory are not
                // overwritten.
                if (tenant == null) applyBootstrap(bc)
                if (staffList.isEmpty()) staffList = cachedStaff
                phase = Phase.Staff
                // Offline fallback stays silent unless the device counts as online and the call
                // was not quiet.
                if (online && !quiet) show(e)
            } else { show(e); phase = if (api.deviceToken == null) Phase.Login else Phase.Staff }
        }
    }

    // Einrichtung PIN nach Anmeldung MIT Passwort.
    // Hinterlegt die neue PIN und führt in die Kasse.
    suspend fun staffPinSetup(s: StaffListItem, password: String, pin: String, pin2: String): String? {
        if (debugLocalStaff) {  // DEBUG: password check on device
            if (password == "falsch") return LL("Passwort falsch.", "Wrong password.")
            staff = StaffInfo(s.id, s.name); show(LL("PIN gespeichert", "PIN saved"), bad = false); phase = Phase.Pos; return null
        }
        // Returns null on success, otherwise a message for the user.
        return try {
            val r = api.callRaw("staff_pin_setup", mapOf("staff_id" to s.id, "password" to password, "pin" to pin, "pin2" to pin2), StaffLoginResponse::class.java)
            api.staffToken = r.staff_token
            staff = r.staff
            // The PIN is stored locally only after the server has accepted it.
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

    private var cachedStaff: List<StaffListItem> = emptyList()
    private var cachedBootstrap: Bootstrap? = null
    private var debugLocalStaff = false
}
