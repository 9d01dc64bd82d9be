package de.quarerix.kasse

/** Bon-Layout vom Server: Abschnitte von oben nach unten (siehe [BonBlock]). */
data class BonLayout(val blocks: List<BonBlock> = emptyList()) {
    companion object {
        /** Küchenbon, solange der Server kein Layout geschickt hat. */
        val FALLBACK = BonLayout(listOf(
            BonBlock(k = "source", s = 2, b = 1, a = "c", counter = "THEKE"),
            BonBlock(k = "takeaway", s = 2, b = 1, a = "c", t = "ZUM MITNEHMEN"),
            BonBlock(k = "hr"),
            BonBlock(k = "meta", time = 1, user = 1, order = 1),
            BonBlock(k = "table", s = 3, b = 1, a = "c", up = 1),
            BonBlock(k = "order"),
            BonBlock(k = "hr"),
            BonBlock(k = "items", s = 2, b = 1),
            BonBlock(k = "feed", n = 3),
        ))

        /** Abholbon, solange der Server kein Layout geschickt hat. */
        val FALLBACK_PICKUP = BonLayout(listOf(
            BonBlock(k = "text", s = 2, b = 1, a = "c", t = "ABHOLUNG"),
            BonBlock(k = "table", s = 3, b = 1, a = "c"),
            BonBlock(k = "meta", time = 1),
            BonBlock(k = "hr"),
            BonBlock(k = "items"),
            BonBlock(k = "feed", n = 3),
        ))

        /** Standard-Layout = Küchenbon. */
        val DEFAULT = FALLBACK
    }
}
