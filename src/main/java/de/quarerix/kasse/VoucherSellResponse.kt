/*
 * Holds status, code, amount, tisch, a mailed flag, pdf_url and string-keyed OpenSession and
 * Viewing maps. ok defaults to false and everything else to null.
 */
package de.quarerix.kasse

data class VoucherSellResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val code: String? = null,
    val amount: Double? = null,
    val tisch: String? = null,
    val mailed: Boolean? = null,
    val pdf_url: String? = null,
    val open: Map<String, OpenSession>? = null,
    val viewing: Map<String, Viewing>? = null
)
