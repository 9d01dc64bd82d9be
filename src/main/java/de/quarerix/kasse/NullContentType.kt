package de.quarerix.kasse

/**
 * Default per-item function for a lazy list: always returns null.
 * Returns null for every argument, so every item yields the same value.
 */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
