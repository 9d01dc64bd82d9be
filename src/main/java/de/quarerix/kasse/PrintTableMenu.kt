package de.quarerix.kasse

/**
 * Runs the table menu's print-preview action for the table [name].
 */
internal suspend fun printTableMenu(store: AppStore, name: String) {
    // Suspends until the store's print preview for this table finishes.
    store.printPreview(name)
}
