/*
 * Renders ReceiptRow for the held receipt when invoked.
 */
package de.quarerix.kasse

import androidx.compose.runtime.Composable

class OrdersViewReceiptRowContent(private val receipt: Receipt) {
    @Composable
    operator fun invoke() {
        ReceiptRow(
            receipt
        )
    }
}
