/*
 * One line of an open order; only qty and total are mutable, and vat defaults to 19.0.
 */
package de.quarerix.kasse

data class OpenItem(
    val pid: String = "",
    val name: String = "",
    var qty: Int = 0,
    val unit: Double = 0.0,
    var total: Double = 0.0,
    val vat: Double = 19.0,
    val memo: String = "",
    val order_id: Long = 0,
    val kind: String = "item",
)
