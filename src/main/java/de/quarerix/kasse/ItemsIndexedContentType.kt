package de.quarerix.kasse

class ItemsIndexedContentType<T>(private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Always returns null, so all rows share one content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only for its bounds check; items carry no content type
        val item: T = items[index]
        return null
    }
}
