package de.quarerix.kasse

/** Beleg zur Sitzung drucken lassen. */
internal suspend fun printDoneReceipt(store: AppStore, tok: String) {
    // The session token selects which receipt is printed; nothing is returned.
    store.printReceipt(tok)
}
