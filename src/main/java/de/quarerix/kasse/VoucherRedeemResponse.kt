/*
 * Plain data holder with an ok and error status, used and remaining amounts, a bon number and
 * link, and OpenSession and Viewing maps keyed by string. Every field has a default, so ok starts
 * false and the rest null.
 */
package de.quarerix.kasse

data class VoucherRedeemResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val used: Double? = null,
    val voucher_remaining: Double? = null,
    val code: String? = null,
    val bon_no: Int? = null,
    val bon_url: String? = null,
    val partial: Boolean? = null,
    val remaining: Double? = null,
    val total: Double? = null,
    val open: Map<String, OpenSession>? = null,
    val viewing: Map<String, Viewing>? = null
)
