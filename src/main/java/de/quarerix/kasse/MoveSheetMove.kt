/*
 * Closes only when store.move(target) returns true; on false the sheet stays open.
 */
package de.quarerix.kasse

internal suspend fun moveSheetMove(store: AppStore, target: String, close: () -> Unit) {
    if (store.move(target)) close()
}
