package de.quarerix.kasse

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import kotlin.coroutines.ContinuationInterceptor
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import org.robolectric.util.ReflectionHelpers

/**
 * Bedient die App unter Robolectric wie ein Mensch: startet MainActivity mit Start-Parametern,
 * liest die Texte des Bildschirms, tippt Texte an, füllt Felder, geht zurück und wartet.
 * Grundlage sind die Semantik-Knoten der Compose-Oberfläche.
 */
class Screen(extras: Map<String, String>, network: Boolean = true, private val services: Boolean = false) {
    init {
        // Ein Gerät im WLAN: das aktive Netz hat Internet (Robolectric meldet sonst keins).
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (network) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Ein frisch gestarteter Prozess: kein Demo-Modus, gerade berührt.
        ApiClient.demo = false
        Kiosk.lastTouch = android.os.SystemClock.elapsedRealtime()
        // Compose merkt sich den UI-Dispatcher je Thread und prozessweit (Main). Hat ein früherer
        // Test ihn mit einer noch nicht gelaufenen Nachricht verlassen, wartet er sonst für immer.
        ReflectionHelpers.getStaticField<ThreadLocal<*>>(AndroidUiDispatcher::class.java, "currentThread").remove()
        val main = AndroidUiDispatcher.Main[ContinuationInterceptor]
        ReflectionHelpers.setField(main, "scheduledTrampolineDispatch", false)
        ReflectionHelpers.setField(main, "scheduledFrameDispatch", false)
        // Die Fabrik der ViewModels merkt sich prozessweit die erste Application; ohne das bekäme
        // jeder Test das AppStore-Verzeichnis (Tokens, Outbox) des ersten Tests.
        ReflectionHelpers.setStaticField(androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    // Start wie vom Launcher oder per adb: ohne Referrer, so gelten alle Start-Parameter.
    private val controller = Robolectric.buildActivity(MainActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .apply { extras.forEach { (k, v) -> putExtra(k, v) } })
        .also { ReflectionHelpers.setField(it.get(), "mReferrer", null) }.setup()
    val activity: MainActivity get() = controller.get()

    private fun find(v: View): ViewRootForTest? = v as? ViewRootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    // Alle Fenster (Activity, Dialoge, Menüs), das oberste zuletzt.
    private fun roots(): List<ViewRootForTest> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.mapNotNull { wm.getRootView(it)?.let(::find) }
    }

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots().forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())

    /** Alle Texte des Bildschirms in Lesereihenfolge. */
    fun texts(): List<String> = nodes().flatMap { it.texts() }.filter { it.isNotBlank() }

    /** Lässt die Oberfläche und die Hintergrundarbeit [ms] lang (Uhr der App) laufen. */
    fun idle(ms: Long = 200) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = ms
        // Lange Pausen (Minuten) laufen in großen Schritten.
        val step = if (ms > 2000) 1000L else 20L
        do {
            // Höchstens 500 fällige Aufgaben je Schritt: ein Popup, das sich sofort neu einplant,
            // hielte die Uhr sonst an.
            var n = 0
            while (n++ < 500 && !looper.isIdle) looper.runOneTask()
            if (services) runServices()
            ShadowSystemClock.advanceBy(Duration.ofMillis(step))
            // Robolectric zeichnet Lazy-Listen nach einer Änderung sonst nicht immer neu.
            roots().forEach { it.measureAndLayoutForTest() }
            Thread.sleep(5)
            left -= step
        } while (left > 0)
    }

    /** Wartet, bis [text] auf dem Bildschirm steht (höchstens [seconds] echte Sekunden). */
    fun waitFor(text: String, seconds: Int = 15): Screen {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (texts().any { it.contains(text) }) return this
        }
        val st = androidx.lifecycle.ViewModelProvider(activity)[AppStore::class.java]
        throw AssertionError("\"$text\" erscheint nicht. Bildschirm: ${texts()} DBG phase=${st.phase} toast=${st.toast} base=${ApiClient.BASE} demo=${ApiClient.demo}")
    }

    private fun matches(all: List<SemanticsNode>, text: String): List<Int> =
        all.indices.filter { i -> all[i].texts().any { it == text } }
            .ifEmpty { all.indices.filter { i -> all[i].texts().any { it.contains(text) } } }
            .ifEmpty { throw AssertionError("\"$text\" nicht gefunden. Bildschirm: ${texts()}") }

    /** Tippt den Text (oder das, worin er steht) an; [long] = gedrückt halten. */
    fun tap(text: String, long: Boolean = false): Screen {
        val all = nodes()
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val target = matches(all, text).reversed().firstNotNullOfOrNull { i ->
            var n: SemanticsNode? = all[i]
            while (n != null && n.config.getOrNull(key) == null) n = n.parent
            n
        } ?: throw AssertionError("\"$text\" ist nicht antippbar")
        // Wie ein Finger: ein deaktiviertes Element reagiert nicht, und jede Berührung zählt
        // (MainActivity.dispatchTouchEvent) für die PIN-Sperre nach Leerlauf.
        if (SemanticsProperties.Disabled in target.config) throw AssertionError("\"$text\" ist deaktiviert")
        Kiosk.lastTouch = android.os.SystemClock.elapsedRealtime()
        target.config[key].action!!()
        idle()
        return this
    }

    fun login(user: String, pw: String) =
        tap("Betriebs-Zugang").type("Benutzername", user).type("Passwort", pw).tap("Anmelden")

    fun pin(pin: String) = apply { pin.forEach { tap(it.toString()) } }

    /** Anmeldung wie im Betrieb: Betriebs-Zugang, „Gasthaus Zur Linde“, Anna mit PIN, bis [until]. */
    fun signInAsAnna(until: String = "Tisch 1") =
        login("wirt@example.com", "linde2024").waitFor("Betrieb wählen").tap("Gasthaus Zur Linde")
            .waitFor("Anna").tap("Anna").pin("1234").waitFor(until)

    /** Füllt das Feld, das [label] als Platzhalter oder Beschreibung trägt oder ihm folgt. */
    fun type(label: String, value: String): Screen {
        val all = nodes()
        val at = matches(all, label).first()
        fun field(n: SemanticsNode) = n.config.getOrNull(SemanticsActions.SetText) != null
        var n: SemanticsNode? = all[at]
        while (n != null && !field(n)) n = n.parent
        val target = n ?: all.drop(at).first(::field)
        target.config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
        return this
    }

    /** Mitte des Texts [text] im Fenster (Pixel), als Ziel für [tapAt] und [longPressAt]. */
    fun center(text: String): Offset = nodes().let { all -> all[matches(all, text).last()].boundsInWindow.center }

    /** Berührt das Fenster wirklich bei [p] und lässt nach [holdMs] los (für Flächen wie den Saalplan). */
    fun tapAt(p: Offset, holdMs: Long = 60): Screen {
        val v = activity.window.decorView
        val down = android.os.SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0))
        // Die Wartezeit fürs lange Drücken läuft in echter Zeit, die Uhr der App mit.
        val end = System.currentTimeMillis() + holdMs
        do idle(20) while (System.currentTimeMillis() < end)
        v.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, p.x, p.y, 0))
        idle()
        return this
    }

    fun longPressAt(p: Offset): Screen = tapAt(p, 800)

    fun back(): Screen { activity.onBackPressedDispatcher.onBackPressed(); idle(); return this }

    /** Speichert ein Bild des Fensters als PNG. */
    fun screenshot(file: File) {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    // Wie Android mit [services]: gestartete Dienste (Druckstation) laufen, gestoppte enden.
    private val running = HashMap<String, ServiceController<Service>>()
    private fun runServices() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        generateSequence { app.nextStartedService }.forEach { i ->
            val name = i.component!!.className
            @Suppress("UNCHECKED_CAST")
            running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, i).create() }.startCommand(0, 1)
        }
        generateSequence { app.nextStoppedService }.forEach { running.remove(it.component!!.className)?.destroy() }
    }

    fun close() { controller.pause().stop().destroy(); running.values.forEach { it.destroy() } }
}
