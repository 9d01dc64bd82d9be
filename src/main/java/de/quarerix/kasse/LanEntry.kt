package de.quarerix.kasse

/** Eine Buchung im LAN-Journal: ein Outbox-Eintrag eines Geräts, vom Hub nummeriert. */
data class LanEntry(
    val id: String = "",
    val seq: Int = 0,
    val device_id: Int = 0,
    val device_name: String = "",
    val action: String = "",
    val body: Map<String, Any?> = emptyMap(),
    val table: String = "",
    val items: List<OpenItem> = emptyList(),
    val created_at: String? = null,
    val replayed: Boolean? = null,
)
