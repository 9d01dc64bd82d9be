package de.quarerix.kasse

// Druck-Warnungen: fehlgeschlagene und zu lange wartende Jobs, Agent-Status, letzter Fehler.
data class PrintAlerts(
    val failed: Int = 0,
    val queued_old: Int = 0,
    val agent_online: Boolean = true,
    val last_error: String? = null,
)
