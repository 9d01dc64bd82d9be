/*
 * Turns a grid index into the content type computed for items[index].
 */
package de.quarerix.kasse

class TableListInfoContentType(
    private val contentType: (TableInfo) -> Any?,
    private val items: List<TableInfo>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
