package de.quarerix.kasse

/**
 * Returns null for every argument, so every item yields the same value.
 */
object NullItemKey : Function1<Any?, Void?> {
  override fun invoke(it: Any?): Void? = null
}
