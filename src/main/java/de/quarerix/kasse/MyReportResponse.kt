/*
 * Holds a staff report reply: ok flag, optional error, date, name, report and printed count.
 */
package de.quarerix.kasse

data class MyReportResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val date: String = "",
    val name: String = "",
    val report: StaffReport = StaffReport(),
    val printed: Int = 0
)
