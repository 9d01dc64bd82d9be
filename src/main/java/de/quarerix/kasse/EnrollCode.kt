package de.quarerix.kasse

/** Aus beliebiger Eingabe (Rohtext, Chat-Nachricht, vollständige
 *  „…/enroll/?code=ABCD-EFGH"-URL, „Slot: ABCD-EFGH") den Kopplungscode
 *  extrahieren: höchstens 8 Zeichen, Groß, ohne Trennzeichen (ABCD-EFGH → ABCDEFGH).
 *  Alles außer Buchstaben/Ziffern fällt weg. */
fun enrollNormalize(raw: String): String {
    // Erst: ‚code='-Parameter einer kopierten URL (case-insensitiv, vor dem
    // Bereinigen — sonst würde „code=" zu Buchstabensalat); sonst der Text nach
    // einem „Slot:"-artigen Vorspann.
    val inUrl = Regex("[?&]code=([^&#\\s]+)", RegexOption.IGNORE_CASE)
        .find(raw)?.groupValues?.get(1) ?: raw.substringAfterLast(':')
    // Letters and digits are kept by Unicode, so umlauts survive; take(8) cuts longer input
    // silently, e.g. "abcd-efgh-ij" becomes ABCDEFGH.
    return inUrl.filter { it.isLetterOrDigit() }
        .uppercase()
        .take(8)
}

/** Anzeigeformat XXXX-XXXX für einen 8-Zeichen-String. */
fun enrollFormat(raw: String): String {
    val c = enrollNormalize(raw)
    // Codes of four characters or fewer get no hyphen, e.g. "ab12" stays AB12.
    return if (c.length > 4) "${c.substring(0, 4)}-${c.substring(4)}" else c
}
