/*
 * Suspending wrapper that asks the store to log out the staff member.
 */
package de.quarerix.kasse

/** Menü-Sheet — Mitarbeiter abmelden. */
internal class MoreSheetLogoutStaffJob(private val store: AppStore) {
    suspend fun run() {
        store.logoutStaff()
    }
}
