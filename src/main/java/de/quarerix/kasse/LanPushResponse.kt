/*
 * Carries ok, seq and accepted strings, which default to false, zero and an empty list.
 */
package de.quarerix.kasse

data class LanPushResponse(
    val ok: Boolean = false,
    val seq: Int = 0,
    val accepted: List<String> = emptyList(),
)
