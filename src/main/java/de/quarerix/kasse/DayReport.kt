package de.quarerix.kasse

// Tagesabschluss / X-Bericht.
data class DayReport(
    val ok: Boolean = false, val error: String? = null,
    val date: String = "", val business_date: String = "",
    val closed: DayClosed? = null,
    val z_new: Int? = null,
    val printed: Int = 0,
    val n: Int = 0, val n_storno: Int = 0,
    val total: Double = 0.0, val net: Double = 0.0, val tax: Double = 0.0, val tip: Double = 0.0,
    val vat: List<DayVat>? = null,
    val pay: List<DayPay>? = null,
    val staff: List<DayStaff>? = null,
    val cash: DayCash? = null,
    val open_tables: Int = 0,
    val tse: Boolean = false, val tse_failed: Int = 0
)
