package de.quarerix.kasse

/** Eine Position für den Offline-Bondruck. */
data class PrintItem(
    val name: String,
    val qty: Int,
    val unit: Double,
    val total: Double,
    val vat: Double,
    val memo: String,
    val extras: List<String>,
    val productId: String,
    val short: String = "",
)
