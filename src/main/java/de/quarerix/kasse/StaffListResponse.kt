package de.quarerix.kasse

/** Antwort mit der Personalliste (ohne PIN-Hash). */
data class StaffListResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val tenant: TenantInfo? = null,
    val device: DeviceInfo? = null,
    val staff: List<StaffListItem>? = null,
    val hint: String? = null,
    val app: AppVersionInfo? = null,
    // Salz für den PIN-Hash.
    val pin_salt: String? = null
)
