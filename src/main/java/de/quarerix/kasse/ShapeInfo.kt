/*
 * Describes a room's shape by kind, label, position and size, with nullable styling, rotation and
 * side count.
 */
package de.quarerix.kasse

data class ShapeInfo(val id: Int = 0, val room: String = "", val kind: String = "rect",
    val label: String = "", val x: Int = 0, val y: Int = 0, val w: Int = 200, val h: Int = 120,
    val color: String? = null, val style: String? = null, val rot: Int? = null, val angle: Int? = null,
    val sides: Int? = null)
