package de.quarerix.kasse

/**
 * Thin wrapper that hands hub entries unchanged to onHubEntries.
 */
fun AppStore.syncLanHub2(list: List<LanEntry>) {onHubEntries(list)}
