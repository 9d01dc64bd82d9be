/*
 * Stamps the scanned code through the store with 1; only non-null responses reach onResult.
 */
package de.quarerix.kasse

suspend fun stampCard(store: AppStore, scanResponse: ScanResponse, onResult: (ScanResponse) -> Unit) {
    val code = scanResponse.code.orEmpty()
    val response = store.stamp(code, 1)
    if (response != null) {
        onResult(response)
    }
}
