/*
 * Suspending wrapper that logs the device out through the store.
 */
package de.quarerix.kasse

/** Demo-Leiste: Gerät abmelden. */
class DemoBarLogoutJob(private val store: AppStore) {
    suspend fun run() {
        store.logoutDevice()
    }
}
