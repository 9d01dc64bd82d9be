/*
 * Turns an (index, item) key function into an index-only lookup.
 */
package de.quarerix.kasse

class OpenTablesIndexedKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
