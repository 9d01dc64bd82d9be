package de.quarerix.kasse

/** Genau ein Bonabschnitt; Felder nicht alle belegt. */
data class BonBlock(
    val k: String = "",
    val s: Int? = null,
    val b: Int? = null,
    val a: String? = null,
    val up: Int? = null,
    val t: String? = null,
    val qr: String? = null,
    val togo: String? = null,
    val pos: String? = null,
    val counter: String? = null,
    val time: Int? = null,
    val user: Int? = null,
    val order: Int? = null,
    val name: String? = null,
    val extras: String? = null,
    val xs: Int? = null,
    val xb: Int? = null,
    val cs: Int? = null,
    val cb: Int? = null,
    val n: Int? = null
)
