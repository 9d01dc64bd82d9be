/*
 * Records a closed day; at, by, counted and diff stay null unless given.
 */
package de.quarerix.kasse

data class DayClosed(
    val z: Int = 0,
    val at: String? = null,
    val by: String? = null,
    val counted: Double? = null,
    val diff: Double? = null
)
