/*
 * Pairs a tenant id with a display name as an immutable value.
 */
package de.quarerix.kasse

data class TenantChoice(val tenant_id: Int = 0, val name: String = "")
