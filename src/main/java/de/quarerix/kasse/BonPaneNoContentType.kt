/*
 * Content-type function that ignores its argument and always returns null.
 */
package de.quarerix.kasse

internal data object BonPaneNoContentType : (Any) -> Any? {
    override fun invoke(line: Any): Any? = null
}
