package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Kundendaten an den Server senden; bei Erfolg Dialog schließen und das Ergebnis öffnen. */
internal suspend fun customerDialogSave(
    store: AppStore, token: String,
    name: MutableState<String>, address: MutableState<String>,
    anlass: MutableState<String>, personen: MutableState<String>,
    onClose: () -> Unit, open: (String) -> Unit,
) {
    store.customer(
        token,
        name.value, address.value, anlass.value,
        personen.value,
    )?.let { t -> onClose(); open(t) }
}
