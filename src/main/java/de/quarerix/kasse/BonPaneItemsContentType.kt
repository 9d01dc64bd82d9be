/*
 * Maps a list index to the content type of that cart line.
 */
package de.quarerix.kasse

internal class BonPaneItemsContentType(
    private val contentType: (CartLine) -> Any?,
    private val items: List<CartLine>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
