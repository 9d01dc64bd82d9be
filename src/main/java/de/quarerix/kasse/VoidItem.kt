package de.quarerix.kasse

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal suspend fun voidItem(store: AppStore, name: String, item: OpenItem, onClose: () -> Unit, qty: MutableIntState, reason: MutableState<String>) {
    // The reason is trimmed before item is stored. The callback runs only after the void call
    // returns without throwing.
    store.voidItem(name, item, qty.intValue, reason.value.trim()); onClose()
}
