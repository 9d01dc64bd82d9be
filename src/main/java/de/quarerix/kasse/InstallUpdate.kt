package de.quarerix.kasse

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The error text from the installer is shown as returned, and busy is cleared only after the
 * install call finishes.
 */
private fun installUpdate(scope: CoroutineScope, ctx: Context, apk: String, errState: MutableState<String?>, busyState: MutableState<Boolean>) {
    scope.launch {
        val err = Kiosk.installApk(ctx, apk)
        errState.value = err
        busyState.value = false
    }
}
