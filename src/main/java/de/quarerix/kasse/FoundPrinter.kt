package de.quarerix.kasse

// Ein bei der Suche gefundener Drucker; source gibt an, woher der Eintrag stammt.
data class FoundPrinter(
    val host: String,
    val port: Int = 9100,
    val name: String? = null,
    val source: String = "scan"
)
