/*
 * Launches store.loadStaff in scope; the caller never waits for it to finish.
 */
package de.quarerix.kasse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun refreshStaffListLater(scope: CoroutineScope, store: AppStore) {
    scope.launch {
        store.loadStaff()
    }
}
