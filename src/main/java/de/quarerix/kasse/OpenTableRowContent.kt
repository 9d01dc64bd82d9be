/*
 * Binds a store and a table so the pair can be invoked as a composable that renders OpenTableRow.
 */
package de.quarerix.kasse

import androidx.compose.runtime.Composable

internal class OpenTableRowContent(
    private val store: AppStore,
    private val table: String,
) {
    @Composable
    operator fun invoke() {
        OpenTableRow(store, table)
    }
}
