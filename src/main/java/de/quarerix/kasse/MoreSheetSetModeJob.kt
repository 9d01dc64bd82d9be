/*
 * Passes the chosen mode string unchanged to the store's setDeviceMode.
 */
package de.quarerix.kasse

/** Menü-Sheet — Geräterolle wechseln. */
internal class MoreSheetSetModeJob(
    private val store: AppStore,
    private val mode: String,
) {
    suspend fun run() {
        store.setDeviceMode(mode)
    }
}
