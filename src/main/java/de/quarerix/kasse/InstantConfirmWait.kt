package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Überweisung am Server bestätigen lassen; bei Erfolg die Zahlung weitergeben. */
internal suspend fun instantConfirmWait(
    store: AppStore, iid: Long,
    done: (PayResponse) -> Unit, busy: MutableState<Boolean>,
) {
    busy.value = true
    val r = store.instantConfirm(iid)
    busy.value = false
    // A null result leaves the dialog unchanged; done runs only on success.
    r?.let(done)
}
