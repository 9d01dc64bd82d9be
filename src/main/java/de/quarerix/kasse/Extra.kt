package de.quarerix.kasse

// Ein Zusatz (Extra) für Artikel
data class Extra(
    val id: Int = 0,
    val name: String = "",
    val price: Double = 0.0,
    // zugehörige Pflanze, optional
    val plant: Int? = null
)
