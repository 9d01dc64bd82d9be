/*
 * Loads the day report for the date held in dateState and publishes it only when the store returns
 * one. Busy is cleared either way.
 */
package de.quarerix.kasse

import androidx.compose.runtime.MutableState

/** Tagesabschluss-Report laden. */
internal class DayCloseReportJob(
    private val store: AppStore,
    private val dateState: MutableState<String>,
    private val reportState: MutableState<DayReport?>,
    private val busyState: MutableState<Boolean>,
) {
    suspend fun run() {
        val report = store.dayReport(dayCloseDate(dateState), true)
        if (report != null) setDayCloseReport(reportState, report)
        setDayCloseBusy(busyState, false)
    }
}
