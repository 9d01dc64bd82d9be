package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Abbruch fragt den Server: hat das Terminal die Zahlung schon gemeldet,
 *  wird gebucht statt zurückgekehrt. */
internal suspend fun sumUpCancelPayment(
    store: AppStore, st: PayStep.SumUp, counter: Boolean,
    onClose: (Boolean) -> Unit,
    step: MutableState<PayStep>, parkedName: MutableState<String>,
) {
    val ctid = st.ctid
    val paid = store.sumupCancel(ctid)
    when {
        // Terminal already reported payment, so it is booked as done rather than aborted.
        paid != null -> {
            store.show(L("Am Terminal war schon bezahlt — Zahlung gebucht"))
            step.value = PayStep.Done(paid)
        }
        // At the counter the order is parked under parkedName and the dialog closes with true.
        counter -> { store.counterParked(parkedName.value); onClose(true) }
        else -> step.value = PayStep.Method
    }
}
