/*
 * Carries a success flag, an optional error and other optional results, each defaulting to false
 * or null.
 */
package de.quarerix.kasse

data class SimpleResponse(val ok: Boolean = false, val error: String? = null, val url: String? = null,
    val printed: Int? = null, val merged: Boolean? = null, val target: String? = null,
    val open: Map<String, OpenSession>? = null, val viewing: Map<String, Viewing>? = null)
