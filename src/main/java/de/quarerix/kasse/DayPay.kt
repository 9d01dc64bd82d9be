/*
 * Pairs a label with n and a sum, each defaulting to empty or zero.
 */
package de.quarerix.kasse

data class DayPay(
    val label: String = "",
    val n: Int = 0,
    val sum: Double = 0.0
)
