package de.quarerix.kasse

/** Bonvorschau für den Tisch drucken. */
internal suspend fun reviewPrint(store: AppStore, name: String) {
    // This prints a preview bill for the named table only.
    store.printPreview(name)
}
