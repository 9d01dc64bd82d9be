/*
 * Turns a grid index into the key computed for the string items[index].
 */
package de.quarerix.kasse

class TableListStringKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : Function1<Int, Any> {
    public override operator fun invoke(index: Int): Any = key(items[index])
}
