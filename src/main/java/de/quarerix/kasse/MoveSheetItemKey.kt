/*
 * Maps a row index to a key by applying the table key function to items.
 */
package de.quarerix.kasse

/** Stabiler Key pro Tisch-Zeile. */
internal class MoveSheetItemKey(
    private val key: (TableInfo) -> Any,
    private val items: List<TableInfo>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
