/*
 * Turns a grid index into the key computed for items[index].
 */
package de.quarerix.kasse

class TableListInfoKey(
    private val key: (TableInfo) -> Any,
    private val items: List<TableInfo>,
) : Function1<Int, Any> {
    public override operator fun invoke(index: Int): Any = key(items[index])
}
