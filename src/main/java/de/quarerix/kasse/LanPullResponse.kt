package de.quarerix.kasse

/** Antwort des Hubs auf einen Pull. */
internal data class LanPullResponse(
    val ok: Boolean = false,
    val seq: Int = 0,
    val entries: List<LanEntry> = emptyList(),
)
