/*
 * Result of a void request; the defaults make absent fields read as false or null.
 */
package de.quarerix.kasse

data class VoidResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val void_id: Long? = null,
    val remaining: Double? = null,
    val empty: Boolean? = null,
    val bons: Int? = null,
    val tisch: String? = null,
    val open: Map<String, OpenSession>? = null,
    val viewing: Map<String, Viewing>? = null
)
