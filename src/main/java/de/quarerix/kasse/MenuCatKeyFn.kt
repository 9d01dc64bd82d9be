/*
 * Maps a list index to the key of that category.
 */
package de.quarerix.kasse

class MenuCatKeyFn(private val key: Function1<Any?, Any>, private val items: List<MenuCat>) :
    Function1<Int, Any> {
  override fun invoke(i: Int): Any = key(items.get(i))
}
