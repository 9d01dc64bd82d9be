/*
 * Builds the key for an index from the given key function.
 */
package de.quarerix.kasse

class OrdersViewOpenNamesKey(private val key: (Int, Any?) -> Any, private val items: List<*>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Passes both the index and the item at it.
        return key(index, items[index])
    }
}
