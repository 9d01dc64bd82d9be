package de.quarerix.kasse

import java.text.NumberFormat
import java.util.Locale

// --- Utilities ---

fun shortTitle(t: String): String =
    if (t == "Theke" || t.startsWith("To Go") || t.startsWith("Nr. ")) sessionLabel(t) else t

/**
 * Titles "Theke" and "Nr. …" go through L for the UI language; "To Go" titles pass through as they
 * are, and any other title is taken as a table number.
 */
fun sessionLabel(t: String): String = when {
    t == "Theke" -> L("Theke")
    // Drops the four-character "Nr. " prefix, so "Nr. 17" becomes pickup number "17".
    t.startsWith("Nr. ") -> L("Abholnummer {0}", t.substring(4))
    t == "To Go" || t.startsWith("To Go ") -> t
    else -> L("Tisch {0}", t)
}

// German label for a session title, without localization.
fun sessionLabelDe(t: String): String = when {
    t == "Theke" -> "Theke"
    t.startsWith("Nr. ") -> "Abholnummer " + t.substring(4)
    t == "To Go" || t.startsWith("To Go ") -> t
    else -> "Tisch " + t
}

/**
 * Fixed German locale, so amounts always use comma decimals and the euro sign, whatever the device
 * locale.
 */
private val eurFmt = NumberFormat.getCurrencyInstance(Locale.GERMANY)
fun eur(v: Double): String = eurFmt.format(v)

// Cuts the HH:mm part out of a timestamp string; shorter strings are returned as they are.
fun hm(s: String?): String = s?.let { if (it.length >= 16) it.substring(11, 16) else it } ?: ""

// Allow comma or dot as decimal separator.
fun parseAmount(s: String): Double = s.trim().replace(",", ".").toDoubleOrNull() ?: 0.0
