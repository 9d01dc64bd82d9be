/*
 * All fields have defaults: id 0, blank name, no products, null printer_id.
 */
package de.quarerix.kasse

data class MenuCat(
    val id: Int = 0,
    val name: String = "",
    val products: List<Product> = emptyList(),
    val printer_id: Int? = null
)
