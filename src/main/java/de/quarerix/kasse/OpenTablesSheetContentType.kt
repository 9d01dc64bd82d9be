/*
 * Maps each open-tables sheet index to a null content type.
 */
package de.quarerix.kasse

class OpenTablesSheetContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing first makes an out-of-range index throw, despite null result.
        items[index]
        return null
    }
}
