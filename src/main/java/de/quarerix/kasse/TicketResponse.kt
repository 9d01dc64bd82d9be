/*
 * Holds a ticket reply: a success flag, plus an optional id and message.
 */
package de.quarerix.kasse

data class TicketResponse(
    val ok: Boolean = false,
    val id: Int? = null,
    val message: String? = null
)
