/*
 * Adapts an (index, line) key function into an index-only lookup over items.
 */
package de.quarerix.kasse

internal class BonPaneIndexedKey(
    private val key: (index: Int, CartLine) -> Any,
    private val items: List<CartLine>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
