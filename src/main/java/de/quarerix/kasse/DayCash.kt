/*
 * Holds one day's cash amounts; Gson fills inSum from the JSON key in.
 */
package de.quarerix.kasse

import com.google.gson.annotations.SerializedName

data class DayCash(
    val start: Double = 0.0,
    val sales: Double = 0.0,
    @SerializedName("in") val inSum: Double = 0.0,
    val out: Double = 0.0,
    val expected: Double = 0.0
)
