/*
 * Starts store.loadStaff in a new coroutine on scope, returning without waiting.
 */
package de.quarerix.kasse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun refreshStaffListAgain(scope: CoroutineScope, store: AppStore) {
    scope.launch {
        store.loadStaff()
    }
}
