/*
 * Enrolls with the given code and the current device name, then clears the busy flag.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

private suspend fun loginViewEnroll(
    store: AppStore,
    raw: String,
    deviceState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    store.enroll(code = raw, deviceName = deviceState.value)
    busyState.value = false
}
