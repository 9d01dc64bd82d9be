/*
 * Call record whose type defaults to "call", while done_at and done_by default to null.
 */
package de.quarerix.kasse

data class WaiterCall(
    val id: String = "",
    val table: String = "",
    val type: String = "call",
    val at: String = "",
    val done_at: String? = null,
    val done_by: String? = null
)
