/*
 * Groups cash totals for one date with its moves; Gson reads the JSON key "in" into inSum.
 */
package de.quarerix.kasse

import com.google.gson.annotations.SerializedName

data class CashStatus(
    val date: String = "",
    val start: Double = 0.0,
    val start_from: String? = null,
    val sales: Double = 0.0,
    @SerializedName("in") val inSum: Double = 0.0,
    val out: Double = 0.0,
    val expected: Double = 0.0,
    val moves: List<CashMove> = emptyList(),
)
