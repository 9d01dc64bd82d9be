/*
 * Delegates to store.printPreview for the named table, suspending until it returns.
 */
package de.quarerix.kasse

internal suspend fun printTablePreview(store: AppStore, table: String) = store.printPreview(table)
