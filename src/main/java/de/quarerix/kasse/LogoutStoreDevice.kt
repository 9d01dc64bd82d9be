/*
 * Launches store.logoutDevice in scope and returns without awaiting its completion.
 */
package de.quarerix.kasse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun logoutStoreDevice(scope: CoroutineScope, store: AppStore) {
    scope.launch {
        store.logoutDevice()
    }
}
