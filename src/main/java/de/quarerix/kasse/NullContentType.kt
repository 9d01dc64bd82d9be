package de.quarerix.kasse

/**
 * Default per-item function for a lazy list: always returns null.
 * Returns null for every argument, so every item yields the same value.
 */
object NullContentType : Function1<Any?, Void?> {
    /**
     * Returning null lets the list fall back to its default keys.
     */
  override fun invoke(it: Any?): Void? = null
}
