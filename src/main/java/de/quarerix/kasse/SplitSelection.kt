/*
 * Holds one split choice: a mode, optional lines or amount, and a tip that can be changed later.
 */
package de.quarerix.kasse

data class SplitSelection(
    val mode: String,
    val lines: List<SplitLine>? = null,
    val amount: Double? = null,
    var tip: Double = 0.0
)
