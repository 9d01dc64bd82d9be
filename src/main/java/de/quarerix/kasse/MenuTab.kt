/*
 * Describes one menu tab: its id, name, categories, optional printer id and color.
 */
package de.quarerix.kasse

data class MenuTab(
    val id: Int = 0,
    val name: String = "",
    val cats: List<MenuCat> = emptyList(),
    val printer_id: Int? = null,
    val color: String? = null
)
