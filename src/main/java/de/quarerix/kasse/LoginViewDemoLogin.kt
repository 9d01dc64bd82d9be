/*
 * Runs a demo login with the current device name, then clears the demo busy flag.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

private suspend fun loginViewDemoLogin(
    store: AppStore,
    deviceState: MutableState<String>,
    demoBusyState: MutableState<Boolean>,
) {
    store.demoLogin(deviceState.value)
    demoBusyState.value = false
}
