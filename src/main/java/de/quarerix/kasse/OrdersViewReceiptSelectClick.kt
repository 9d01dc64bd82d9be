/*
 * Click handler that makes its receipt the selected one.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

class OrdersViewReceiptSelectClick(
    private val receipt: Receipt,
    private val sel: MutableState<Receipt?>
) : () -> Unit {
    override fun invoke() {
        // Writing MutableState lets Compose readers of sel recompose.
        sel.value = receipt
    }
}
