package de.quarerix.kasse

/**
 * Gives every item the same null content type.
 */
internal data object BonPaneNoContentType : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
