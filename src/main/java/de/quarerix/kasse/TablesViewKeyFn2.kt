package de.quarerix.kasse

/**
 * Maps a list index to the key of that item; index must be valid.
 */
class TablesViewKeyFn2(private val key: (String) -> Any?, private val items: List<String>) : (Int) -> Any? { override fun invoke(i: Int): Any? = key(items[i]) }
