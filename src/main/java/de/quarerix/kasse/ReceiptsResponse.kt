/*
 * Carries the ok flag, an optional error and the receipts, all defaulted.
 */
package de.quarerix.kasse

data class ReceiptsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val receipts: List<Receipt>? = null
)
