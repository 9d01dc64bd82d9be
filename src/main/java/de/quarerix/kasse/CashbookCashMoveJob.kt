/*
 * Books one cash movement through the store from the Compose field states. On success it shows the
 * new status and clears the amount and note fields.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Kassenbuch-Bewegung buchen und Status aktualisieren. */
internal class CashbookCashMoveJob(
    private val store: AppStore,
    private val amountValue: Double,
    private val kindState: MutableState<String>,
    private val reasonState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val statusState: MutableState<CashStatus?>,
    private val amountState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val kind = cashbookKind(kindState)
        // Rounds to cents: 12.346 becomes 1234.6, Math.round gives 1235, so 12.35 is booked.
        val amount = Math.round(amountValue * 100.0) / 100.0
        val reason = cashbookReason(reasonState)
        val note = cashbookNote(noteState).trim()
        val next = store.cashMove(kind, amount, reason, note)
        // A null result keeps the entered amount and note in place.
        if (next != null) {
            setCashbookStatus(statusState, next)
            setCashbookAmount(amountState, "")
            setCashbookNote(noteState, "")
        }
        // Runs whether or not the move was booked.
        setCashbookBusy(busyState, false)
    }
}
