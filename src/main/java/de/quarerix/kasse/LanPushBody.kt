/*
 * Pairs an optional device id with a list of entries; the defaults allow construction without
 * arguments.
 */
package de.quarerix.kasse

data class LanPushBody(
    val device_id: Int? = null,
    val entries: List<LanEntry> = emptyList(),
)
