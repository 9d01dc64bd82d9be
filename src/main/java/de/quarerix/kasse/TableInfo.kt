/*
 * Holds one table's name, room, position and size, defaulting to a 120 by 90 rect with four seats.
 */
package de.quarerix.kasse

/**
 * Chair rotation, chair sides and angle stay null unless given.
 */
data class TableInfo(
    val id: Int = 0, val name: String = "", val room: String = "",
    val x: Int = 0, val y: Int = 0, val w: Int = 120, val h: Int = 90,
    val shape: String = "rect", val seats: Int = 4,
    val chair_rot: Int? = null, val chair_sides: Int? = null, val angle: Int? = null
)
