/*
 * Pairs a list of cart lines with a list of open items.
 */
package de.quarerix.kasse

class BonSnap(
    val cart: List<CartLine>,
    val open: List<OpenItem>
)
