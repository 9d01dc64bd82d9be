/*
 * Turns an index-and-item key function into a key lookup by index alone over a fixed list.
 */
package de.quarerix.kasse

class ItemsIndexedKey<T>(private val key: Function2<Int, T, Any>,
                      private val items: List<T>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        val item: T = items[index]
        return key.invoke(index, item)
    }
}
