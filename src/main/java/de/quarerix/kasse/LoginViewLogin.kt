/*
 * Logs in with the email, password and device name the states hold at call time, then clears the
 * busy flag.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

private suspend fun loginViewLogin(
    store: AppStore,
    emailState: MutableState<String>,
    pwState: MutableState<String>,
    deviceState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    store.login(
        email = emailState.value,
        password = pwState.value,
        deviceName = deviceState.value,
    )
    busyState.value = false
}
