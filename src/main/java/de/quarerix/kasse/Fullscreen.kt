/*
 * Keeps the immersive-mode flag as Compose state, stores it in preferences under the fullscreen
 * key, and hides or shows the navigation bar to match. init must run before toggle, because toggle
 * writes to the preferences.
 */
package de.quarerix.kasse

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

// Immersiv-Modus (Navigationsleiste ausblenden), Einstellung überlebt Neustarts.
// Statusleiste bleibt sichtbar.
object Fullscreen {
    private lateinit var prefs: SharedPreferences
    var enabled by mutableStateOf(true)
        private set

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("tl_prefs", Context.MODE_PRIVATE)
        // With no stored value the default true is used, matching the initial state.
        enabled = prefs.getBoolean("fullscreen", true)
    }

    fun toggle(act: Activity, on: Boolean) {
        // The state is set before apply because apply reads enabled to choose between hiding and
        // showing.
        enabled = on
        prefs.edit().putBoolean("fullscreen", on).apply()
        apply(act)
    }

    // Navigationsleiste ausblenden; per Wischen lässt sie sich kurz einblenden.
    fun apply(act: Activity) {
        // Any exception is caught and ignored, which leaves the bars as they were.
        try {
            val c = WindowCompat.getInsetsController(act.window, act.window.decorView)
            if (enabled) {
                c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                c.hide(WindowInsetsCompat.Type.navigationBars())
            } else {
                c.show(WindowInsetsCompat.Type.navigationBars())
            }
        } catch (_: Exception) {}
    }
}
