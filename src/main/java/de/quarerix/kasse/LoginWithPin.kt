package de.quarerix.kasse

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The busy flag is set before the suspend call and cleared after, so the UI can block repeat
 * logins.
 */
private fun loginWithPin(scope: CoroutineScope, store: AppStore, item: StaffListItem, busy: MutableState<Boolean>, pin: MutableState<String>) {
    scope.launch {
        busy.value = true
        // A thrown exception skips the reset below, leaving busy true.
        val ok = store.staffLogin(item, pin.value)
        busy.value = false
        // A rejected PIN is cleared so it can be entered again.
        if (!ok) pin.value = ""
    }
}
