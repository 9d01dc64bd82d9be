/*
 * Holds one receipt as listed in ReceiptsResponse; every field has a default, so absent values
 * become zero, false, empty or null, and items stays null rather than empty.
 */
package de.quarerix.kasse

data class Receipt(
    val id: Long = 0,
    val bon_no: Int = 0,
    val tisch: String = "",
    val paid_at: String = "",
    val total: Double = 0.0,
    val tip: Double = 0.0,
    val payment_type: String? = null,
    val payment_label: String? = null,
    val staff: String? = null,
    val bon_url: String = "",
    // Kennzeichnung: Storno-Bon oder bereits storniert
    val storno: Boolean = false,
    val storniert: Boolean = false,
    /** true → Teilstorno. */
    val partial: Boolean = false,
    // TSE-Nachweis dieses Belegs
    val tse: String? = null,
    val items: List<OpenItem>? = null
)
