package de.quarerix.kasse

/** Auswertung einer Service-Kraft: Anzahl, Umsatz, Trinkgeld, jeweils bar/Karte. */
data class StaffReport(
    val n: Int = 0,
    val sum: Double = 0.0,
    val tip: Double = 0.0,
    val cash: Double = 0.0,
    val card: Double = 0.0,
    val tip_cash: Double = 0.0,
    val tip_card: Double = 0.0
)
