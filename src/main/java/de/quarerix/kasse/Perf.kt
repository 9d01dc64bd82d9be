package de.quarerix.kasse

import android.os.SystemClock
import android.util.Log
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent

/** Performance-Diagnose (per `on` schaltbar). Markiert Event-Eintritt und das ERSTE
 *  Neuzeichnen; loggt die vergangenen Millisekunden unter dem Tag TLPERF. */
object Perf {
    @Volatile
    var on: Boolean = false
    private val marks = HashMap<String, Long>()
    /**
     * Overwrites an earlier unconsumed mark of the same name, so the timing starts at the latest
     * event; the map is not synchronized, so marks should come from one thread.
     */
    fun mark(name: String) { if (on) marks[name] = SystemClock.uptimeMillis() }
    fun shown(name: String) {
        if (!on) return
        // Removing the mark makes only the first draw after mark log; later redraws find nothing
        // and return.
        val t0 = marks.remove(name) ?: return
        Log.i("TLPERF", "$name ${SystemClock.uptimeMillis() - t0}")
    }
}

/** Meldet jedes Zeichnen an Perf.shown, das nur den ersten Frame nach Perf.mark loggt (no-op ohne Perf.on). */
fun Modifier.perfShown(name: String): Modifier =
    if (!Perf.on) this else drawWithContent { drawContent(); Perf.shown(name) }
