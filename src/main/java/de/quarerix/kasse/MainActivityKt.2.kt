package de.quarerix.kasse

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun selectedStaffItem(state: MutableState<StaffListItem?>): StaffListItem? = state.value
private fun pinValue(state: MutableState<String>): String = state.value
private fun isRemoveOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setRemoveOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDisconnectOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setDisconnectOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isLogoutOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setLogoutOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isConfirmOpen(state: MutableState<Boolean>): Boolean = state.value
private fun setConfirmOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The dialog closes at once, before disconnectDevice runs, so it stays closed even if the
 * disconnect is slow or fails.
 */
private fun confirmDisconnect(scope: CoroutineScope, confirmDisconnectState: MutableState<Boolean>, store: AppStore) {
    confirmDisconnectState.value = false
    scope.launch { store.disconnectDevice() }
}

private fun selectStaff(
    scope: CoroutineScope,
    store: AppStore,
    item: StaffListItem,
    selectedState: MutableState<StaffListItem?>,
    pinValueState: MutableState<String>,
) {
    scope.launch {
        // The PIN check suspends, so it runs inside the launch; only PIN-protected staff open the
        // PIN entry, others log in directly.
        if (store.staffLoginRequiresPin(item.slug)) chooseStaff(item, selectedState, pinValueState)
        else store.selectStaffWithoutPin(item.slug)
    }
}

private fun chooseStaff(
    item: StaffListItem,
    selectedState: MutableState<StaffListItem?>,
    pinValueState: MutableState<String>,
) {
    selectedState.value = item
    // Clears digits left from an earlier selection so PIN entry starts empty.
    pinValueState.value = ""
}

private fun refreshStaff(scope: CoroutineScope, store: AppStore) {
    scope.launch { store.refreshStaff() }
}

@Composable
private fun DisconnectButton(
    scope: CoroutineScope,
    store: AppStore,
    confirmDisconnectState: MutableState<Boolean>,
    colors: TLColors,
) {
    // Keyed on scope and store only, so the lambda keeps the confirmDisconnectState it first
    // captured until one of those two changes.
    val unbind = remember(scope, store) { { disconnectAndClose(scope, confirmDisconnectState, store) } }
    TextButton(onClick = unbind) { Text(L("Gerät trennen"), color = colors.danger) }
}

private fun disconnectAndClose(scope: CoroutineScope, confirmDisconnectState: MutableState<Boolean>, store: AppStore) {
    setDisconnectOpen(confirmDisconnectState, false)
    scope.launch { store.disconnectDevice() }
}

@Composable
private fun LogoutButton(
    scope: CoroutineScope,
    store: AppStore,
    confirmLogoutState: MutableState<Boolean>,
) {
    val logoutSession = remember(scope, store) { { logoutAndClose(scope, confirmLogoutState, store) } }
    TextButton(onClick = logoutSession) {
        // Null description marks the icon decorative; the Text beside it carries the label.
        androidx.compose.material3.Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null)
        Text(L("Mitarbeiter abmelden"), modifier = Modifier.padding(start = 8.dp))
    }
}

private fun logoutAndClose(scope: CoroutineScope, confirmLogoutState: MutableState<Boolean>, store: AppStore) {
    // setDisconnectOpen only writes the value, so this closes the logout dialog state passed in.
    setDisconnectOpen(confirmLogoutState, false)
    scope.launch { store.logoutEmployee() }
}
