package de.quarerix.kasse

suspend fun redeemVoucher(
    store: AppStore,
    scanResponse: ScanResponse,
    amount: String,
    table: String?,
    onDismiss: (ScanResponse?) -> Unit
) {
    // A missing code becomes an empty string and is still sent to voucherRedeem.
    val code = scanResponse.code.orEmpty()
    val value = parseAmount(amount)
    // Eingelöst wird auf den gewählten Tisch; null nimmt den offenen Tisch.
    val result = store.voucherRedeem(code, value, table)
    // The dialog is dismissed only on success; a null result leaves it open so the entry can be
    // retried.
    if (result != null) {
        onDismiss(null)
    }
}
