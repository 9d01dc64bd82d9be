package de.quarerix.kasse

/** Eine einzelne Bargeld-Bewegung. */
data class CashMove(
    val id: Int = 0,
    val kind: String = "out",        // "in" (Einlage) | "out" (Entnahme)
    val amount: Double = 0.0,
    val reason: String = "",
    val note: String? = null,
    val by: String? = null,
    val at: String? = null,
)
