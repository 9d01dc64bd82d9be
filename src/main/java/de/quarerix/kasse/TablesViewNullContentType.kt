/*
 * Content-type function that ignores its item and always returns null.
 */
package de.quarerix.kasse

object TablesViewNullContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
