package de.quarerix.kasse

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

// Releases the keep-screen-on flag when the effect leaves composition.
class KeepScreenOnDisposable(private val v: View) : DisposableEffectResult {
    /**
     * Clearing the flag here means the screen can sleep again once the composable that set it is
     * gone.
     */
    override fun dispose() {
        v.keepScreenOn = false
    }
}
