/*
 * Immutable payment line with name, quantity, total and an optional pid defaulting to null.
 */
package de.quarerix.kasse

data class PayLine(val name:String, val qty:Int, val total: Double, val pid: String? = null)
