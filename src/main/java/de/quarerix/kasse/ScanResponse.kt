package de.quarerix.kasse

// ── API ──────────────────────────────────────────────────────────────────

data class ScanResponse(
    val ok: Boolean = false,
    val error: String? = null,
    // scan
    val found: Boolean? = null,
    val kind: String? = null,
    val code: String? = null,
    val message: String? = null,
    val rest: Double? = null,
    val amount: Double? = null,
    val status: String? = null,
    val label: String? = null,
    val recipient: String? = null,
    val expires: String? = null,
    // stamp
    val progress: Int? = null,
    val required: Int? = null,
    val rewards_open: Int? = null,
    val reward: String? = null,
    val stamps_total: Int? = null,
    val revoked: Boolean? = null,
    val guest: String? = null,
)
