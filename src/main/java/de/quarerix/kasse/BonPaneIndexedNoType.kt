package de.quarerix.kasse

internal class BonPaneIndexedNoType(
    private val items: List<CartLine>
) : (Int) -> Any? {
    /**
     * Always returns null, but still reads items[i], so an invalid index throws.
     */
    override fun invoke(i: Int): Any? = items[i].let { null }
}
