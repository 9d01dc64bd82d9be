package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Abbrechen-Knopf: liefert der Server beim Abbruch schon eine Zahlung,
 *  gilt sie trotzdem als gebucht. */
internal suspend fun instantCancelWait(
    store: AppStore, iid: Long,
    done: (PayResponse) -> Unit, cancel: () -> Unit,
    busy: MutableState<Boolean>,
) {
    // Busy stays true during the server call so the button cannot be pressed twice.
    busy.value = true
    val r = store.instantCancel(iid)
    busy.value = false
    // A non-null result means payment already arrived, so it is booked via done instead of
    // cancelling.
    r?.let { store.show(L("Das Geld war schon da — Zahlung gebucht")); done(it) } ?: cancel()
}
