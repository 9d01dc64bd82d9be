/*
 * Per-VAT-rate line of a day report, held in DayReport.vat, with net, tax and gross amounts.
 */
package de.quarerix.kasse

data class DayVat(val rate: Double = 0.0, val net: Double = 0.0, val tax: Double = 0.0, val gross: Double = 0.0)
