/*
 * Draws one receipt row in the orders view; a tap stores that receipt in sel as the current
 * selection.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class OrdersViewReceiptItem(
    private val items: List<*>,
    private val store: AppStore,
    private val sel: MutableState<Receipt?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Items must hold Receipts here, or the cast throws.
        val r = items[i] as Receipt
        GroupRow(
            i,
            store.receipts.size,
            height = 76.dp,
            onClick = remember(r) { OrdersViewReceiptSelectClick(r, sel) },
            content = { OrdersViewReceiptRowContent(r)() }
        )
    }
}
