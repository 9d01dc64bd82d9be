/*
 * Writes the store's scan response, null included, into Compose state.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

suspend fun scanIntoResult(store: AppStore, code: String, scanResult: MutableState<ScanResponse?>) {
    scanResult.value = store.scan(code)
}
