/*
 * Puts the scan response into Compose state, then clears busy, even on a null response.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

suspend fun scanWithBusy(
    store: AppStore,
    code: String,
    scanResult: MutableState<ScanResponse?>,
    busy: MutableState<Boolean>
) {
    scanResult.value = store.scan(code)
    busy.value = false
}
