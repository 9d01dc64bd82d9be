/*
 * Draws one open-name row in the orders view: a tap opens table t, and a long press, when offered,
 * starts paying it.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class OrdersViewOpenNameItem(
    private val items: List<*>,
    private val openNames: List<*>,
    private val store: AppStore
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Items must hold Strings here, or the cast throws.
        val t = items[i] as String
        GroupRow(
            i,
            openNames.size,
            height = 76.dp,
            onClick = remember(store, t) { OrdersViewOpenTableClick(store, t) },
            onLongClick = if (store.open[t] != null) remember(
                store,
                t
            ) { OrdersViewOpenTablePayClick(store, t) } else null,
            content = { OrdersViewOpenTableRowContent(store, t)() }
        )
    }
}
