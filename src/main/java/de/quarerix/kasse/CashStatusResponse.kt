package de.quarerix.kasse

// Der Kassenstatus kommt flach (ok/status/…) – eigene Response.
data class CashStatusResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val status: CashStatus? = null,
    val id: Int? = null,
    val kind: String? = null,
    val amount: Double? = null,
)
