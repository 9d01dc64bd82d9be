/*
 * Groups the login fields under tenant choice, device login and staff login; every field except ok
 * defaults to null, so any group may stay unset.
 */
package de.quarerix.kasse

data class LoginResponse(
    val ok: Boolean = false,
    val error: String? = null,
    // Mandanten-Auswahl:
    val choose: List<TenantChoice>? = null,
    // Normaler Geraete-Login:
    val device_token: String? = null,
    val tenant: TenantInfo? = null,
    val device: DeviceInfo? = null,
    val demo: Boolean? = null,
    // Diener-Login:
    val staff_token: String? = null,
    val staff: StaffInfo? = null,
)
