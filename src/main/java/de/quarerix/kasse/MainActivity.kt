package de.quarerix.kasse

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalHapticFeedback

class MainActivity : ComponentActivity() {
    private val store: AppStore by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.init(this)
        PrintStation.init(this)
        Kiosk.init(this)
        Fullscreen.init(this)
        // Edge-to-edge: die App zeichnet bis an die Systemränder.
        enableEdgeToEdge()
        // Cache-Verzeichnis für Speisekarten-Bilder.
        Images.dir = java.io.File(cacheDir, "menu-img")
        // App-Version an den ApiClient übergeben.
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        ApiClient.appVersion = pInfo.versionName + " (" +
            (if (Build.VERSION.SDK_INT >= 28) pInfo.longVersionCode else pInfo.versionCode) + ")"
        // Startparameter: gespeicherte Kiosk-Werte, überschrieben von Intent-Extras.
        val pending = Kiosk.pending(this)
        val extras = pending + listOf("staffhint", "pinsetup", "email", "pw", "enroll", "device", "kiosk",
            "staff", "pin", "printhost", "printtest", "stayoffline", "paytest", "shapetest",
            "floor", "sheet", "station", "stationtest", "demo", "demologin", "lang", "perf", "server")
            .mapNotNull { k -> intent.getStringExtra(k)?.let { k to it } }.toMap()
        // Außer enroll/device/lang nur übernehmen, wenn kein Referrer vorliegt.
        val firstRun = referrer == null
        val launch = extras.filterKeys { it in setOf("enroll", "device", "lang") || firstRun }
        val launchEff = launch.filterKeys { k ->
            k != "kiosk" || intent.getStringExtra("kiosk") == "1" || referrer == null
        }
        // Kiosk-Modus nur als Geräte-Besitzer umschalten.
        launchEff["kiosk"]?.let { if (Kiosk.isOwner(this)) Kiosk.setEnabled(this, it != "0") }
        // Latenz-Diagnose einschalten, sobald perf gesetzt ist.
        launchEff["perf"]?.let { Perf.on = true }
        launchEff["station"]?.let { PrintStation.setEnabled(this, it != "0") }
        // Server-Adresse ersetzen (--es server http://127.0.0.1:8080/api/pos), z. B. für den Test-Server.
        launchEff["server"]?.let { ApiClient.BASE = it }
        // Sprache setzen (--es lang en / de).
        launchEff["lang"]?.let { I18n.set(this, it) }
        // Haptik initialisieren.
        Haptics.init(this)
        setContent {
            TLTheme(store.appearance) {
                // Haptisches Feedback über Haptics bereitstellen.
                CompositionLocalProvider(LocalHapticFeedback provides Haptics) {
                    RootView(store, launchEff)
                }
            }
        }
    }

    // Vordergrund-Status an den Store melden.
    override fun onStart() { super.onStart(); store.foreground = true }
    override fun onResume() {
        super.onResume()
        Kiosk.activity = java.lang.ref.WeakReference(this)
        Fullscreen.apply(this)
        Kiosk.applyLockTask(this)
        // Fenster-Helligkeit nur beim Geräte-Besitzer setzen.
        if (Kiosk.isOwner(this)) Kiosk.applyWindowBrightness(this)
        // Beim Fortsetzen den Status prüfen.
        store.resumeCheck()
    }
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        Kiosk.lastTouch = SystemClock.elapsedRealtime()
        return super.dispatchTouchEvent(ev)
    }
    // Enrollment per Intent bei laufender App
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra("enroll")?.let { tok ->
            store.retryEnroll(tok, intent.getStringExtra("device") ?: (Build.MODEL ?: "Android"))
        }
    }
    override fun onStop() { store.foreground = false; super.onStop() }
    // Immersive-Modus bei Fokusgewinn neu setzen.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) Fullscreen.apply(this)
    }
}
