package de.quarerix.kasse

/**
 * Thin wrapper that passes the reachability flag to onApiReach.
 */
fun AppStore.lanAttach5(ok: Boolean) {onApiReach(ok)}
