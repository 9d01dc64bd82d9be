/*
 * Submits the day close with the counted cash, the lift amount, the trimmed note and the Z-receipt
 * flag. On success it shows the returned report and empties the counted, lift and note fields.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Tagesabschluss buchen (gezählter Betrag/Entnahme/Z-Bon). */
internal class DayCloseSubmitJob(
    private val store: AppStore,
    private val date: String,
    private val countedValue: Double?,
    private val liftValue: Double,
    private val noteState: MutableState<String>,
    private val printZState: MutableState<Boolean>,
    private val reportState: MutableState<DayReport?>,
    private val countedState: MutableState<String>,
    private val liftState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val note = dayCloseNote(noteState).trim()
        val printZ = dayClosePrintZ(printZState)
        // countedValue may be null and is handed on as is.
        val next = store.dayClose(date, countedValue, liftValue, note, printZ)
        // On a null result, the entered values stay as they are.
        if (next != null) {
            setDayCloseReport(reportState, next)
            setDayCloseCounted(countedState, "")
            setDayCloseLift(liftState, "")
            setDayCloseNote(noteState, "")
        }
        // Cleared whether or not the close succeeded.
        setDayCloseBusy(busyState, false)
    }
}
