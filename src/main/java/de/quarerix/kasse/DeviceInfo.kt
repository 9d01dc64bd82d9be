/*
 * Device record with a numeric id, a seat number and a name.
 */
package de.quarerix.kasse

data class DeviceInfo(val id: Int = 0, val seat: Int = 0, val name: String = "")
