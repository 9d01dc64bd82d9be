/*
 * Renders OpenTableRow for the held store and table name when invoked.
 */
package de.quarerix.kasse

import androidx.compose.runtime.Composable

class OrdersViewOpenTableRowContent(private val store: AppStore, private val t: String) {
    @Composable
    operator fun invoke() {
        OpenTableRow(
            store,
            t
        )
    }
}
