/*
 * Closed set of payment methods, each mapped to a display label and a code string; Terminal and
 * Custom carry their own data.
 */
package de.quarerix.kasse

sealed class PayMethod {
    object Cash : PayMethod()
    object CardManual : PayMethod()
    data class Terminal(val id:Int, val name:String) : PayMethod()
    data class Custom(val payCode:String, val name:String): PayMethod()
    object Instant : PayMethod()
    val label: String get() = when (this) {
        Cash -> L("Bar"); CardManual -> L("Karte")
        is Terminal -> "💳 ${name}"; is Custom -> name; Instant -> L("Echtzeitüberweisung")
    }
    /**
     * Custom returns its own payCode instead of a fixed string.
     */
    val code: String get() = when (this) {
        Cash -> "cash"; CardManual -> "card"; is Terminal -> "terminal"
        is Custom -> payCode; Instant -> "instant"
    }
}
