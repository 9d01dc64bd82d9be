package de.quarerix.kasse

/** Ein Eintrag der Personalliste — ohne PIN-Hash. */
data class StaffListItem(
    val id: Int = 0,
    val name: String = "",
    val area: String = "",
    val has_pin: Boolean = false,
    val can_set_pin: Boolean = false,
    val pin_len: Int = 0,
    val pin_off: String? = null
)
