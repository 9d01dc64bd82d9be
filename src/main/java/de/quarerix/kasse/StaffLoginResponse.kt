package de.quarerix.kasse

/** Antwort auf den Personal-Login — liefert Staff-Token + Mitarbeiter. */
data class StaffLoginResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val staff_token: String? = null,
    val staff: StaffInfo? = null
)
