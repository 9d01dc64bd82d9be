package de.quarerix.kasse

data class CartLine(
    val product: Product,
    val extras: List<Extra>,
    val comment: String,
    var qty: Int,
    val openPrice: Double? = null
) {
    /**
     * An open price replaces the product price; extras are added on top either way.
     */
    val unit: Double get() = (openPrice ?: product.price) + extras.sumOf { it.price }
    val total: Double get() = unit * qty
    /**
     * Lines with equal product, the same set of extras (ids sorted, so the tap order doesn't
     * matter), trimmed comment and open price share a key; qty is excluded.
     */
    val key: String
        get() = "${product.id}#${extras.map { it.id }.sorted().joinToString("|")}" +
            "#${comment.trim()}#${openPrice ?: "-"}"
}
