/*
 * Launches store.loadStaff in scope and returns at once without awaiting it.
 */
package de.quarerix.kasse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun refreshStaffList(scope: CoroutineScope, store: AppStore) {
    scope.launch {
        store.loadStaff()
    }
}
