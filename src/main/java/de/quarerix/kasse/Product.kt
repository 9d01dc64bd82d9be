package de.quarerix.kasse

/**
 * Every field has a default, so a record with missing keys still builds (empty id, price 0.0, vat
 * 19.0).
 */
data class Product(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val vat: Double = 19.0,        // Lokal gegessen
    val vat_takeaway: Double? = null,   // Mitnahme (null → vat)
    val short: String? = null,
    val kitchen: Int = 0,
    val img: String? = null,
    val extras: List<Extra> = emptyList(),
    val sold_out: Int? = null,
    val no_discount: Int? = null,   // 1 = kein Rabatt
    val price_open: Int? = null     // 1 = offener Preis
) {
    /**
     * The flags are nullable Ints, so null and any value other than 1 both read as false.
     */
    val isSoldOut get() = sold_out == 1
    val isPriceOpen get() = price_open == 1          // Preis frei auf der Kasse wählbar
    val noDiscount get() = no_discount == 1         // vom Nachlass ausgenommen
    /** USt-Satz für diesen Posten: vor Ort vat, bei Mitnahme vat_takeaway, außer ein Extra hat plant=1. */
    fun vatRate(takeaway: Boolean, extras: List<Extra> = emptyList()): Double =
        if (takeaway) {
            // A takeaway line that has any extra with plant == 1 is taxed at the on-site rate,
            // ignoring vat_takeaway.
            if (extras.any { it.plant == 1 }) vat
            else vat_takeaway ?: vat
        } else vat
}
