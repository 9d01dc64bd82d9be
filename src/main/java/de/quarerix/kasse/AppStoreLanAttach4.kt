package de.quarerix.kasse

/**
 * Thin wrapper that passes the LAN info straight to takeLan.
 */
fun AppStore.lanAttach4(l: LanInfo) {takeLan(l)}
