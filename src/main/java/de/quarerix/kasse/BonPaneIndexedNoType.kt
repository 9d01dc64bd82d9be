package de.quarerix.kasse

internal class BonPaneIndexedNoType(
    private val items: List<CartLine>
) : (Int) -> Any? {
    /**
     * Always returns null, but still reads items[p1], so an invalid index throws.
     */
    override fun invoke(p1: Int): Any? = items[p1].let { null }
}
