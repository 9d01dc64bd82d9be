package de.quarerix.kasse

/**
 * Default per-item function for a lazy list: always returns null.
 */
private object NullItemKey : (Any) -> Nothing? {
    /**
     * Returning null lets the list fall back to its default keys.
     */
    override fun invoke(item: Any): Nothing? = null
}
