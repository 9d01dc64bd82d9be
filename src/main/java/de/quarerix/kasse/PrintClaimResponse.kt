package de.quarerix.kasse

// Antwort beim Abholen von Druck-Jobs: ok/error und die abgeholten Jobs.
data class PrintClaimResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val jobs: List<ClaimedJob>? = null,
)
