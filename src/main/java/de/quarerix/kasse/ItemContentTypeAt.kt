/*
 * Adapts a per-item content-type function to a lookup by list index.
 */
package de.quarerix.kasse

internal class ItemContentTypeAt<T : Any>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
