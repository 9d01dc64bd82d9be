package de.quarerix.kasse

/**
 * Maps a lazy list index to the key of the item at that index.
 */
internal class ItemKeyAt<T : Any>(
    private val items: List<T>,
    private val key: (T) -> Any,
) : (Int) -> Any {
    /**
     * Throws if index is outside items; key must be stable and unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
