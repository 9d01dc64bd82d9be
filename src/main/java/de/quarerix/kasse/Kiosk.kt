package de.quarerix.kasse

import android.app.Activity
import android.app.ActivityManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PersistableBundle
import android.os.SystemClock
import android.os.UserManager
import android.provider.Settings
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Kiosk-Modus ueber die Geraeteverwaltung (Device Owner, KioskAdmin): Lock-Task,
// die App als Dauer-Home, Keyguard und Statusleiste aus.
// Voraussetzung ist, dass die App Device Owner ist, z.B.:
//   adb shell dpm set-device-owner de.quarerix.kasse/.KioskAdmin
object Kiosk {
  private const val PREFS = "tl_kiosk"
  const val APK_URL = "https://pos.example/assets/apps/pos-app.apk"

  private val restrictions = listOf(
    UserManager.DISALLOW_SAFE_BOOT,
    UserManager.DISALLOW_ADD_USER,
  )
  // Harte Geraete-Schalter — nur, wenn das Geraet als "provisioned" markiert ist.
  private val hardRestrictions = listOf(
    UserManager.DISALLOW_DEBUGGING_FEATURES,
    UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
    UserManager.DISALLOW_FACTORY_RESET,
    UserManager.DISALLOW_USB_FILE_TRANSFER,
  )

  // Kiosk-Zustand (an/aus), beobachtbar fuer Compose
  var active by mutableStateOf(false)
    private set

  // Aktuelle Activity als WeakReference, damit sie nicht festgehalten wird
  var activity: WeakReference<Activity>? = null

  // Zeitpunkt der letzten Beruehrung (elapsedRealtime)
  @Volatile var lastTouch = SystemClock.elapsedRealtime()

  // Lokaler Wunsch des Bedieners; solange gesetzt, werden Fernbefehle an/aus ignoriert
  var localPending: Boolean? = null

  // Zustand fuer die Meldung an die Verwaltung: "none" ohne Device Owner, sonst "on"/"off"
  fun report(ctx: Context): String {
    if (!isOwner(ctx)) return "none"
    return if (active) "on" else "off"
  }

  // Fernbefehl der Verwaltung: Sperre an/aus oder Geraeteverwaltung aufheben
  fun applyRemote(ctx: Context, on: Boolean?, release: Boolean) {
    if (!isOwner(ctx)) return
    val a = activity?.get()
    if (release) {
      Log.i("TL", "kiosk: Geräteverwaltung aufheben (Verwaltung)")
      if (a != null) { turnOff(a, true) } else { release(ctx) }
      return
    }
    if (localPending != null || on == null || on == active) return
    Log.i("TL", "kiosk: Verwaltung → ${if (on) "an" else "aus"}")
    if (on) {
      setEnabled(ctx, true); a?.let(::applyLockTask)
    } else {
      if (a != null) turnOff(a) else setEnabled(ctx, false)
    }
  }

  fun admin(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)
  private fun dpm(ctx: Context) =
    ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
  private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun isOwner(ctx: Context) = try { dpm(ctx).isDeviceOwnerApp(ctx.packageName) } catch (_: Exception) { false }

  fun init(ctx: Context) {
    active = isOwner(ctx) && prefs(ctx).getBoolean("on", false)
    brightness = prefs(ctx).getInt("bright", 100)
  }

  // Einrichtungscode (und Geraete-Id) aus dem Provisioning-Bundle zwischenspeichern.
  fun savePending(ctx: Context, b: PersistableBundle?) {
    val enroll = b?.getString("enroll")?.trim().orEmpty()
    if (enroll.isEmpty()) return
    prefs(ctx).edit()
      .putString("enroll", enroll)
      .putString("device", b?.getString("device")?.trim().orEmpty())
      .apply()
    Log.i("TL", "kiosk: Einrichtungscode aus dem Provisioning übernommen")
  }
  fun pending(ctx: Context): Map<String, String> {
    val p = prefs(ctx)
    val enroll = p.getString("enroll", null) ?: return emptyMap()
    return buildMap {
      put("enroll", enroll)
      p.getString("device", null)?.takeIf { it.isNotEmpty() }?.let { put("device", it) }
    }
  }
  fun clearPending(ctx: Context) { prefs(ctx).edit().remove("enroll").remove("device").apply() }

  // Kiosk vollstaendig an/aus. on = Lock-Task, Home-Alias, Keyguard/Statusleiste aus,
  // Restriktionen gesetzt. off = alles freigeben (Verwaltung bleibt).
  fun setEnabled(ctx: Context, on: Boolean): Boolean {
    if (!isOwner(ctx)) return false
    val dp = dpm(ctx); val adm = admin(ctx)
    val pkg = ctx.packageName
    val homeAct = ComponentName(pkg, "$pkg.KioskHome")
    return try {
      if (on) {
        dp.setLockTaskPackages(adm, arrayOf(pkg))
        // Android 9+: im Lock-Task nur System-Info und Global-Actions zulassen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
          dp.setLockTaskFeatures(adm,
            DevicePolicyManager.LOCK_TASK_FEATURE_SYSTEM_INFO or DevicePolicyManager.LOCK_TASK_FEATURE_GLOBAL_ACTIONS)
        // Launcher-Alias aktivieren und als bevorzugtes Home eintragen
        ctx.packageManager.setComponentEnabledSetting(homeAct,
          PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        dp.addPersistentPreferredActivity(adm,
          IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_HOME); addCategory(Intent.CATEGORY_DEFAULT) }, homeAct)
        dp.setKeyguardDisabled(adm, true)
        dp.setStatusBarDisabled(adm, true)
        dp.setGlobalSetting(adm, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, "7")
        // Bildschirm-Timeout 30 min
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
          dp.setSystemSetting(adm, Settings.System.SCREEN_OFF_TIMEOUT, "1800000")
        restrictions.forEach { dp.addUserRestriction(adm, it) }
        // nur bei provisioniertem Geraet die harten Schalter setzen
        if (prefs(ctx).getBoolean("provisioned", false)) {
          hardRestrictions.forEach { dp.addUserRestriction(adm, it) }
          dp.setGlobalSetting(adm, Settings.Global.ADB_ENABLED, "0")
        }
        // gespeicherte Helligkeit erneut setzen
        setBrightness(ctx, prefs(ctx).getInt("bright", 100))
      } else {
        dp.setLockTaskPackages(adm, emptyArray())
        dp.clearPackagePersistentPreferredActivities(adm, pkg)
        ctx.packageManager.setComponentEnabledSetting(homeAct,
          PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
        dp.setKeyguardDisabled(adm, false)
        dp.setStatusBarDisabled(adm, false)
        (restrictions + hardRestrictions).forEach { dp.clearUserRestriction(adm, it) }
      }
      prefs(ctx).edit().putBoolean("on", on).apply()
      active = on
      Log.i("TL", "kiosk: ${if (on) "an" else "aus"}")
      true
    } catch (e: Exception) { Log.w("TL", "kiosk: $e"); false }   // z.B. ohne Rechte
  }

  // Kiosk aus der Activity heraus beenden; release = zusaetzlich die Verwaltung aufheben.
  fun turnOff(a: Activity, release: Boolean = false): Boolean {
    a.startActivity(Intent(a, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    try { a.stopLockTask() } catch (_: Exception) {}
    return if (release) release(a) else setEnabled(a, false)
  }

  // --- Bildschirmhelligkeit ------------------------------------
  private val brightnessState = mutableStateOf(100)
  var brightness: Int
    get() = brightnessState.value
    private set(v) { brightnessState.value = v }

  // Setzt die Helligkeit (10..100 %): Fenster-Helligkeit immer, als Device Owner
  // (Android 9+) zusaetzlich die System-Helligkeit. Der Wert wird gespeichert.
  fun setBrightness(ctx: Context, pct: Int): Boolean {
    val p = pct.coerceIn(10, 100)
    brightness = p
    prefs(ctx).edit().putInt("bright", p).apply()
    activity?.get()?.let { applyWindowBrightness(it) }
    if (!isOwner(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
    return try {
      val dp = dpm(ctx); val adm = admin(ctx)
      dp.setSystemSetting(adm, Settings.System.SCREEN_BRIGHTNESS_MODE,
        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL.toString())
      dp.setSystemSetting(adm, Settings.System.SCREEN_BRIGHTNESS, (p * 255 / 100).toString())
      true
    } catch (e: Exception) { Log.w("TL", "kiosk brightness: $e"); false }
  }

  // Setzt die Fenster-Helligkeit der Activity (0..1).
  // 100 % ohne Device Owner → Systemwert (-1f); sonst festsetzen.
  fun applyWindowBrightness(a: Activity) {
    try {
      val lp = a.window.attributes
      lp.screenBrightness = if (brightness >= 100 && !isOwner(a)) -1f else brightness / 100f
      a.window.attributes = lp
    } catch (e: Exception) { Log.w("TL", "brightness window: $e") }
  }

  // --- WLAN ----
  fun wifiConnected(ctx: Context): Boolean = try {
    val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val caps = cm.getNetworkCapabilities(cm.activeNetwork)
    caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
  } catch (_: Exception) { false }

  // Legt ein WLAN-Profil an (alte Profile gleicher SSID werden entfernt) und verbindet.
  // pw leer = offenes Netz.
  fun wifiConnect(ctx: Context, ssid: String, pw: String): Boolean {
    if (!isOwner(ctx) || ssid.isBlank()) return false
    return try {
      val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      if (!wm.isWifiEnabled) @Suppress("DEPRECATION") wm.setWifiEnabled(true)
      val quoted = "\"${ssid.trim()}\""
      wm.configuredNetworks?.filter { it.SSID == quoted }?.forEach { wm.removeNetwork(it.networkId) }
      val cfg = WifiConfiguration().apply {
        SSID = quoted
        if (pw.isEmpty()) allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
        else { preSharedKey = "\"$pw\""; allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK) }
      }
      val id = wm.addNetwork(cfg)
      if (id < 0) { Log.w("TL", "kiosk wifi: addNetwork -1"); false }
      else {
        wm.disconnect()
        val ok = wm.enableNetwork(id, true)
        wm.reconnect()
        @Suppress("DEPRECATION") wm.saveConfiguration()
        Log.i("TL", "kiosk wifi: $ssid → $ok")
        ok
      }
    } catch (e: Exception) { Log.w("TL", "kiosk wifi: $e"); false }
  }

  // Startet den Lock-Task, wenn der Kiosk aktiv ist, und beendet ihn sonst.
  fun applyLockTask(a: Activity) {
    try {
      val am = a.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val isLocked = am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
      if (active) {
        if (!isLocked && dpm(a).isLockTaskPermitted(a.packageName)) a.startLockTask()
      } else {
        if (isLocked) a.stopLockTask()
      }
    } catch (e: Exception) { Log.w("TL", "kiosk lock: $e") }
  }

  // Kiosk aus und Geraeteverwaltung aufheben.
  fun release(ctx: Context): Boolean {
    if (!isOwner(ctx)) return false
    setEnabled(ctx, false)
    return try { dpm(ctx).clearDeviceOwnerApp(ctx.packageName); active = false; true }
    catch (e: Exception) { Log.w("TL", "kiosk release: $e"); false }
  }

  // --- Selbst-Update -----------
  // Fehlermeldung des letzten Installationsversuchs
  var lastInstallError: String? by mutableStateOf(null)

  // Laedt die APK und installiert sie per PackageInstaller-Session.
  // Liefert null bei gestarteter Installation, sonst die Fehlermeldung.
  suspend fun installApk(
    ctx: Context, url: String,
  ): String? = withContext(Dispatchers.IO) {
    try {
      lastInstallError = null
      val file = File(ctx.cacheDir, "update.apk")
      val conn = URL(url).openConnection() as HttpURLConnection
      conn.connectTimeout = 15000; conn.readTimeout = 90000
      if (conn.responseCode != 200) return@withContext "HTTP ${conn.responseCode}".also { conn.errorStream?.close(); conn.disconnect() }
      conn.inputStream.use { a -> file.outputStream().use { b -> a.copyTo(b) } }
      val packageInstaller = ctx.packageManager.packageInstaller
      val sessionParams = PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL,
      )
      sessionParams.setAppPackageName(ctx.packageName)
      // Android 12+: Installation ohne Nutzerbestaetigung anfordern
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        sessionParams.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
      }
      val id = packageInstaller.createSession(sessionParams)
      packageInstaller.openSession(id).use { s ->
        s.openWrite("pos-app", 0, file.length()).use { out ->
          file.inputStream().use { inp -> inp.copyTo(out) }
          s.fsync(out)
        }
        // Ergebnis der Installation geht an KioskInstallReceiver
        val cb = PendingIntent.getBroadcast(ctx, id,
          Intent(ctx, KioskInstallReceiver::class.java).setAction("de.quarerix.kasse.INSTALL_RESULT"),
          PendingIntent.FLAG_UPDATE_CURRENT or
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
        s.commit(cb.intentSender)
      }
      null
    } catch (e: Exception) {
      Log.w("TL", "kiosk install: $e")
      val msg = e.message ?: e.toString()
      lastInstallError = msg
      msg
    }
  }
}
