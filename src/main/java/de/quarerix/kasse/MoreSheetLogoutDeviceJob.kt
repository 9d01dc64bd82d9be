package de.quarerix.kasse

/** Menü-Sheet — Gerät komplett abmelden. */
internal class MoreSheetLogoutDeviceJob(private val store: AppStore) {
    /**
     * Signs out the device itself, not just staff.
     */
    suspend fun run() {
        store.logoutDevice()
    }
}
