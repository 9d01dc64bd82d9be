/*
 * Response shape listing open and done waiter calls, or an error.
 */
package de.quarerix.kasse

data class CallsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val open: List<WaiterCall>? = null,
    val done: List<WaiterCall>? = null,
)
