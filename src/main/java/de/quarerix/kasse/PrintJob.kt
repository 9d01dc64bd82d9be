package de.quarerix.kasse

/** Ein Druckauftrag der Server-Warteschlange; status: done | error | pending. */
data class PrintJob(
    val id: Int = 0,
    val status: String = "",
    val title: String? = null,
    val kind: String = "",
    val created_at: String? = null,
    val printer: String? = null,
    val agent: String? = null,
    val error: String? = null,
)
