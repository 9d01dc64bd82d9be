/*
 * Bundles an id, a since string, a total and its list of OpenItem lines.
 */
package de.quarerix.kasse

data class OpenSession(
    val id: Long = 0,
    val since: String = "",
    val total: Double = 0.0,
    val items: List<OpenItem> = emptyList(),
    val n: Int = 0,
    val v: String = "",
)
