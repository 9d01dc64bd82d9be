/*
 * Key function that ignores its item and always returns null.
 */
package de.quarerix.kasse

object TablesViewNullKey : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
