package de.quarerix.kasse

internal class BonPaneIndexedKey(
    private val key: (index: Int, CartLine) -> Any,
    private val items: List<CartLine>
) : (Int) -> Any {
    /**
     * Passes both index and line to the key function.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
