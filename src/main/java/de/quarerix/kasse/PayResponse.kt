/*
 * A flat, immutable record that carries a success flag plus many optional result values; callers
 * read whichever fields apply and treat null as absent.
 */
package de.quarerix.kasse

/**
 * Every parameter has a default, so PayResponse() yields ok false with all other fields null; as a
 * data class it gets equals, hashCode, copy and componentN in declaration order, so reordering
 * parameters shifts the componentN positions.
 */
data class PayResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val bon_no: Int? = null,
    val bon_token: String? = null,
    val total: Double? = null,
    val tip: Double? = null,
    val signed: Boolean? = null,
    val tse: Boolean? = null,
    val tx_number: Int? = null,
    val partial: Boolean? = null,
    val remaining: Double? = null,
    val bon_url: String? = null,
    val printed: Int? = null,
    val duplicate: Boolean? = null,
    val status: String? = null,
    val ctid: String? = null,
    val paid: Boolean? = null,
    val open: Map<String, OpenSession>? = null,
    val viewing: Map<String, Viewing>? = null,
    val tisch: String? = null,
    val discount: Double? = null,
    val discount_name: String? = null,
    val iid: Long? = null,
    val reference: String? = null,
    val epc: String? = null,
    val iban: String? = null,
    val bic: String? = null,
    val holder: String? = null,
    val amount: Double? = null,
    val purpose: String? = null,
    val counterparty: String? = null,
    val manual: Boolean? = null,
)
