/*
 * Maps a list index to the content type of that category.
 */
package de.quarerix.kasse

class MenuCatContentTypeFn(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<MenuCat>,
) : Function1<Int, Any?> {
  override fun invoke(i: Int): Any? = contentType(items.get(i))
}
