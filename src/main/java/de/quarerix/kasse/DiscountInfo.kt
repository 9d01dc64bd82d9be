package de.quarerix.kasse

// Eine Begünstigung: ist `percent` gesetzt (z.B. 30 %), gilt der Prozentsatz,
// sonst `amount` als fester Abzug.
data class DiscountInfo(val id: Int = 0, val name: String = "", val percent: Double? = null, val amount: Double? = null) {
    // Anzeige im Auswahl-Dialog: "Mitarbeiter · 30 %" bzw. nur der Name.
    val label: String get() {
        // Whole percentages drop the decimals, so 30.0 shows "30". Others use a decimal comma, so
        // 12.5 shows "12,5".
        val p = percent; return if (p != null) "$name · ${if (p == Math.rint(p)) p.toInt() else p.toString().replace('.', ',')} %" else name
    }
    // Kurz für die Kartenzeile: "30 %" oder der Betrag.
    val short: String get() {
        val p = percent
        return if (p != null) "${if (p == Math.rint(p)) p.toInt() else p.toString().replace('.', ',')} %" else eur(amount ?: 0.0)
    }
    // Rabatt auf eine Positions-Summe, auf Cent gerundet.
    fun amountFor(sub: Double): Double {
        val p = percent
        // Percent case: 12.34 × 30 = 370.2, rounded to 370 cents, giving 3.70. A fixed amount is
        // capped at the subtotal.
        return if (p != null) Math.round(sub * p) / 100.0 else minOf(amount ?: 0.0, sub)
    }
}
