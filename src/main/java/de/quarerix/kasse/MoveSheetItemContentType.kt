/*
 * Adapts a per-table content-type function to the index-based form a lazy list expects.
 */
package de.quarerix.kasse

/** Content-Type pro Tisch-Zeile. */
internal class MoveSheetItemContentType(
    private val contentType: Function1<TableInfo, Any>,
    private val items: List<TableInfo>,
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = contentType(items[i])
}
