/*
 * Sells a voucher for the amount, optionally on a table, using the current recipient, sender and
 * email field values, then stores the response and clears busy.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

suspend fun sellVoucher(
    store: AppStore,
    amount: Double,
    table: String?,
    recipientName: MutableState<String>,
    senderName: MutableState<String>,
    recipientEmail: MutableState<String>,
    voucherResult: MutableState<VoucherSellResponse?>,
    busy: MutableState<Boolean>
) {
    val recipient = recipientName.value
    val sender = senderName.value
    val email = recipientEmail.value
    val result = store.voucherSell(amount, recipient, sender, email, table)
    voucherResult.value = result
    busy.value = false
}
