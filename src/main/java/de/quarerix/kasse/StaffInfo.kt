/*
 * Carries a staff member's id and name, each with a default value.
 */
package de.quarerix.kasse

data class StaffInfo(val id: Int = 0, val name: String = "")
