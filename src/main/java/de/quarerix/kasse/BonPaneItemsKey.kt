/*
 * Turns a per-line key function into a key lookup by index.
 */
package de.quarerix.kasse

internal class BonPaneItemsKey(
    private val key: (CartLine) -> Any,
    private val items: List<CartLine>
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
