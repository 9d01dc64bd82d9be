/*
 * Tip settings: percentage presets, an ask mode, euro amounts and a threshold.
 */
package de.quarerix.kasse

data class TipCfg(val presets: List<Int> = listOf(5, 10, 15), val ask: String = "both", val euro: List<Double> = emptyList(), val threshold: Double = 0.0)
