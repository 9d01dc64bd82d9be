package de.quarerix.kasse

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This excerpt is part of the AppStore class. It covers the screen lock (PIN lock and its
// timer), the offline PIN check, the background app-update loop and version comparison.
// Members of the class used here but declared in other parts of it:
//   private val ctx: Context
//   val online: Boolean
//   val apiReachable: Boolean
//   var phase: Phase
//   var staff: StaffInfo?
//   val menu: List<MenuTab>
//   val tables: List<TableInfo>
//   val currentTable: String?
//   var appUpdate: AppVersionInfo?
//   var updateBlocked: Boolean
//   val cfg: PosCfg
//   val sending: Boolean
//   val serverDown: Boolean
//   suspend fun loadStaff(quiet: Boolean)   (quiet has a default)
//   suspend fun bootstrap()
//   fun startPolling()
//   fun show(e: Exception)
//   fun show(m: String, bad: Boolean)       (bad has a default)
class AppStore(application: Application) : AndroidViewModel(application) {

    companion object

    private val prefs: SharedPreferences
    val api: ApiClient
    private val cart = mutableStateListOf<CartLine>()
    private val outbox = mutableStateListOf<OutboxEntry>()
    private var foreground = false
    var debugLocalStaff = false
    private var offlineNoToken = false

    /**
     * Auto-Update laeuft gerade. Das Auto-Update haelt die Kasse im Hintergrund aktuell und
     * installiert nur im Leerlauf (kein Tisch, kein Warenkorb, keine Sendung, nichts in der
     * Outbox, eine Minute ohne Beruehrung) oder wenn das Update Pflicht ist.
     */
    var autoInstalling by mutableStateOf(false)
        private set
    // fruehester naechster Versuch nach einem fehlgeschlagenen Auto-Update (elapsedRealtime)
    private var autoNextTry = 0L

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
    var pinLocked by mutableStateOf(false)
        private set
    private var lockedStaff: StaffInfo? = null

    /**
     * Die Ruhe-Sperre greift nur an der Kasse (Phase Pos) und nur wenn eine Sperrzeit eingestellt
     * ist; nicht bei Server-Stau, laufender Sendung, im Demo-Modus oder mit lokalem Personal.
     */
    private fun lockWanted(): Boolean = cfg.pin_lock_min > 0 && phase is Phase.Pos &&
        !serverDown && !sending && !ApiClient.demo && !debugLocalStaff

    private var lockLogAt = 0L                 // nur minuetlich loggen, wenn die Sperre warten muss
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
        if (phase !is Phase.Pos || api.staffToken == null) return
        lockedStaff = staff
        storeLocked(true)
        phase = Phase.Staff
        Log.i("TL", "PIN-Sperre")
        show(L("Kasse gesperrt — bitte PIN eingeben"))
        viewModelScope.launch { loadStaff() }      // Personalliste neu laden
    }

    private fun storeLocked(on: Boolean) { pinLocked = on; prefs.edit().putBoolean("pin_locked", on).apply() }
    private fun pinHash(staffId: Int, pin: String) = sha256("${api.deviceToken}:$staffId:$pin")

    /** Offline-Gegenstueck der PIN merken und die Sperre aufheben. */
    private fun rememberPin(staffId: Int, pin: String) {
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
        val fastPath = api.staffToken != null && prefs.getInt("pin_lock_staff", 0) == s.id &&
            prefs.getString("pin_lock_hash", null) == pinHash(s.id, pin)
        val salt = prefs.getString("pin_salt", null)
        val viaList = s.pin_off?.let { salt != null && sha256("$salt:${s.id}:$pin") == it } == true
        if (!fastPath && !viaList) {
            show(if (s.pin_off == null && (api.staffToken == null || prefs.getInt("pin_lock_staff", 0) != s.id))
                L("Keine Verbindung — für diese Person ist noch keine Offline-PIN hinterlegt (einmal online anmelden).") else L("PIN falsch"), true)
            return false
        }
        staff = lockedStaff?.takeIf { it.id == s.id } ?: StaffInfo(s.id, s.name)
        rememberPin(s.id, pin)                     // ein Login pro Person genuegt → naechste Sperre offline
        if (api.staffToken == null) offlineNoToken = true
        Log.i("TL", "PIN offline geprüft")
        if (tables.isEmpty() && menu.isEmpty()) viewModelScope.launch { bootstrap() }
        else { phase = Phase.Pos; startPolling(); show(L("Offline angemeldet")) }
        return true
    }

    private fun sha256(t: String) = MessageDigest.getInstance("SHA-256").digest(t.toByteArray())
        .joinToString("") { "%02x".format(it) }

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
        val url = info.url?.takeIf { it.endsWith(".apk") } ?: "https://downloads.example/assets/apps/pos.apk"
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
        if (info == null || info.latest.isNullOrEmpty()) { appUpdate = null; updateBlocked = false; return }
        val current = ApiClient.appVersion
        updateBlocked = !info.min.isNullOrEmpty() && versionCompare(current, info.min!!) < 0
        appUpdate = if (versionCompare(current, info.latest) < 0) info else null
    }

    /**
     * Vergleicht "3.9.34 (1045)" gegen "3.9.40 (1058)" → <0 wenn a aelter, >0 wenn neuer.
     * Die Build-Nummer zaehlt nur, wenn beide Seiten eine haben. Die Stellen werden einzeln
     * numerisch verglichen – "3.10.0" ist neuer als "3.9.9".
     */
    fun versionCompare(a: String, b: String): Int {
        fun parse(s: String): Pair<List<Int>, Int?> {
            val parts = s.replace(" ", "").split("(")
            val nums = parts[0].split(".").map { it.toIntOrNull() ?: 0 }
            val build = parts.getOrNull(1)?.replace(")", "")?.toIntOrNull()
            return nums to build
        }
        val (numsA, buildA) = parse(a)
        val (numsB, buildB) = parse(b)
        for (i in 0 until maxOf(numsA.size, numsB.size)) {
            val x = numsA.getOrElse(i) { 0 }
            val y = numsB.getOrElse(i) { 0 }
            if (x != y) return if (x < y) -1 else 1
        }
        if (buildA != null && buildB != null && buildA != buildB) return if (buildA < buildB) -1 else 1
        return 0
    }
}
