/*
 * Reply with an ok flag, an optional error and nullable order data, including open and viewing
 * maps keyed by string.
 */
package de.quarerix.kasse

/**
 * Every field except ok is nullable and defaults to null, so an absent value stays apart from
 * zero.
 */
data class OrderResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val order_id: Long? = null,
    val total: Double? = null,
    val bons: Int? = null,
    val tisch: String? = null,
    val duplicate: Boolean? = null,
    val open: Map<String, OpenSession>? = null,
    val viewing: Map<String, Viewing>? = null,
)
