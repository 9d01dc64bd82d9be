package de.quarerix.kasse

/** Antwort des Hubs auf einen Ping. */
internal data class LanPing(
    val ok: Boolean = false,
    val hub_device_id: Int? = null,
    val date: String? = null,
    val seq: Int = 0,
)
