/*
 * Holds the point-of-sale settings: reason lists, tip and payment types, business-day start and
 * PIN lock value; every field has a default, so PosCfg() yields empty lists, "00:00" and 5.
 */
package de.quarerix.kasse

// Kasse-Konfig: Grund-Listen + Zahlungsarten.
data class PosCfg(
    val storno_reasons: List<String> = emptyList(),
    val tip: TipCfg = TipCfg(),
    val pay_types: List<PayType> = emptyList(),
    val cash_reasons: CashReasons = CashReasons(),
    val business_day_start: String = "00:00",
    val pin_lock_min: Int = 5,
    val instant: InstantCfg = InstantCfg(),
) {
    /**
     * FALLBACK fills only the storno and cash-movement reason lists; all other fields keep their
     * constructor defaults.
     */
    companion object {
        /** Fallback mit Standard-Gründen für Storno und Kassenbewegungen. */
        val FALLBACK = PosCfg(
            storno_reasons = listOf("Reklamation", "Falsch gebucht", "Gast storniert",
                "Verschüttet / Bruch", "Mitarbeiterverzehr", "Aufs Haus", "Sonstiges"),
            pay_types = emptyList(),
            cash_reasons = CashReasons(
                listOf("Wechselgeld", "Einzahlung", "Sonstiges"),
                listOf("Bankgang", "Einkauf", "Trinkgeld ausgezahlt", "Privatentnahme", "Sonstiges"),
            ),
        )
    }
}
