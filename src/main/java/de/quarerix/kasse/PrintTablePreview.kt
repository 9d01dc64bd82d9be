package de.quarerix.kasse

/**
 * Delegates the preview print for the given table to the store.
 */
private suspend fun printTablePreview(store: AppStore, table: String) = store.printPreview(table)
