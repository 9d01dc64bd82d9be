/*
 * Rewards the scanned code through the store; a null response never reaches onResult.
 */
package de.quarerix.kasse

suspend fun rewardCustomer(
    store: AppStore,
    scanResponse: ScanResponse,
    onResult: (ScanResponse) -> Unit
) {
    val code = scanResponse.code.orEmpty()
    val result = store.reward(code)
    if (result != null) {
        onResult(result)
    }
}
