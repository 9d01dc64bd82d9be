/*
 * Draws an open item's row on the card background; when canVoid is true, OpenRow gets an action
 * that writes the item into the shared voidFor state, otherwise it gets null.
 */
package de.quarerix.kasse

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun OpenRowSlot(
    item: OpenItem,
    canVoid: Boolean,
    c: TLColors,
    voidFor: MutableState<OpenItem?>
) {
    OpenRow(
        item,
        if (canVoid) remember(item) { { voidFor.value = item } } else null,
        Modifier
            .background(c.card)
            .padding(horizontal = 14.dp, vertical = 0.dp)
    )
}
