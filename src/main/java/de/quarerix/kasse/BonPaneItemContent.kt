/*
 * Renders the cart line at index i inside a lazy list, wrapped in a swipe row whose two actions
 * call dec with that line or store.changeQty(line, 1); CartRow's onRemove uses the same dec call.
 */
package de.quarerix.kasse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun BonPaneItemContent(
    scope: LazyItemScope,
    i: Int,
    items: List<CartLine>,
    dec: (CartLine) -> Unit,
    store: AppStore,
    c: TLColors
) {
    val line = items[i]
    val qty = line.qty
    // Remembered on dec and line, so recomposition keeps the same lambda instance while both stay
    // equal.
    val onDec = remember(dec, line) { { dec(line) } }
    val onChangeQty = remember(store, line) { { store.changeQty(line, 1) } }
    CartSwipeRow(qty, onDec, onChangeQty) {
        CartRow(
            store = store, line = line,
            modifier = Modifier
                .background(c.card)
                .padding(horizontal = 14.dp, vertical = 0.dp),
            onRemove = remember(dec, line) { { dec(line) } }
        )
    }
}
