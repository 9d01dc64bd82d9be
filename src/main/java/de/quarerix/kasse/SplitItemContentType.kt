package de.quarerix.kasse

class SplitItemContentType(val items: List<OpenItem>) : (Int) -> Any? {
    // Greift nur auf den Eintrag zu; es gibt keinen Inhaltstyp.
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i, although null is always returned.
        items[i]
        return null
    }
}
