/*
 * Turns a grid index into the content type computed for the string items[index].
 */
package de.quarerix.kasse

class TableListStringContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : Function1<Int, Any?> {
    public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
