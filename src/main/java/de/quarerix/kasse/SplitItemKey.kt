/*
 * Maps a position to key(i, items[i]); an out-of-range index throws.
 */
package de.quarerix.kasse

class SplitItemKey(
    val key: (Int, Any) -> Any,
    val items: List<OpenItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
