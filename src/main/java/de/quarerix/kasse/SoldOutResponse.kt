/*
 * Carries an ok flag and error, plus an item's id, name, sold_out and menu_version.
 */
package de.quarerix.kasse

data class SoldOutResponse(val ok: Boolean = false, val error: String? = null, val id: String? = null,
    val sold_out: Int? = null, val name: String? = null, val menu_version: Int? = null)
