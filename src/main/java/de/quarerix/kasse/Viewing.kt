/*
 * Records a device and a seat, plus an optional staff name.
 */
package de.quarerix.kasse

data class Viewing(val device: String = "", val seat: Int = 0, val staff: String? = null)
