package de.quarerix.kasse

/** Ausverkauft-Status des Produkts umschalten. */
internal suspend fun toggleSoldOut(store: AppStore, p: Product) { store.setSoldOut(p, !p.isSoldOut) }
