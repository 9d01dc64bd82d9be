/*
 * Small helpers that each write one value into a Compose MutableState, so anything reading that
 * state sees the new value on its next recomposition, plus a generic helper that rethrows any
 * Throwable.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

private fun loginViewSetState17(state: MutableState<String>, value: String) {
    state.value = value
}

private fun loginViewSetState20(state: MutableState<String>, value: String) {
    state.value = value
}

private fun staffLoginSetItem2(state: MutableState<StaffListItem>, item: StaffListItem) {
    state.value = item
}

internal fun staffLoginSetState5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun pinSetupSetState2(state: MutableState<String>, value: String) {
    state.value = value
}

private fun pinSetupSetState5(state: MutableState<String>, value: String) {
    state.value = value
}

private fun pinSetupSetState8(state: MutableState<String>, value: String) {
    state.value = value
}

private fun pinSetupSetState14(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun updateInstallSetState5(state: MutableState<String>, value: String) {
    state.value = value
}

// Throws the given throwable without declaring it as checked.
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    // The cast to T is erased at runtime, so any Throwable passes through unchanged, and the
    // function never returns normally despite its RuntimeException return type.
    throw thrown as T
}
