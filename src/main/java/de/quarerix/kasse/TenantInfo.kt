/*
 * Describes one tenant; the base URL, address and legal line may be null.
 */
package de.quarerix.kasse

data class TenantInfo(
    val id: Int = 0, val name: String = "", val slug: String = "",
    val base_url: String? = null, val address: String? = null, val legal_line: String? = null
)
