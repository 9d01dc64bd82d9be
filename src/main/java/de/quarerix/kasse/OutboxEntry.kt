/*
 * An action with its body map, a creation timestamp and a mutable attempts counter; table and
 * items are optional.
 */
package de.quarerix.kasse

data class OutboxEntry(
    val id: String,
    val action: String,
    val body: Map<String, Any?>,
    val createdAt: Long,
    var attempts: Int,
    val table: String? = null,
    val items: List<OpenItem>? = null,
)
