/*
 * Pairs a payment type code with its name; both default to empty.
 */
package de.quarerix.kasse

data class PayType(
    val code: String = "",
    val name: String = "",
)
