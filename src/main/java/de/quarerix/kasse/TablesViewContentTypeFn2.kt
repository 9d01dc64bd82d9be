package de.quarerix.kasse

/**
 * Maps a list index to that item's content type; index must be valid.
 */
class TablesViewContentTypeFn2(private val contentType: (String) -> Any?, private val items: List<String>) : (Int) -> Any? { override fun invoke(i: Int): Any? = contentType(items[i]) }
