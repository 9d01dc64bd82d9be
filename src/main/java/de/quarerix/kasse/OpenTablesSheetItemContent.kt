/*
 * Draws one row of the open-tables sheet, reading its table name from items and handing clicks to
 * OpenTableAction.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

class OpenTablesSheetItemContent(
    private val items: List<*>,
    private val names: List<*>,
    private val store: AppStore,
    private val close: () -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Items must hold Strings here, or the cast throws.
        val s = items[i] as String
        GroupRow(
            i,
            names.size,
            height = 76.dp,
            onClick = remember(store, s, close) { OpenTableAction(store, s, close) },
            content = { OpenTableRowContent(store, s)() }
        )
    }
}
