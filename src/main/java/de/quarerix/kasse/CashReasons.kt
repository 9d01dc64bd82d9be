package de.quarerix.kasse

import com.google.gson.annotations.SerializedName

/** Vorgaben für die Entnahme-/Einlage-Gründe. */
data class CashReasons(
    @SerializedName("in") val inReasons: List<String> = emptyList(),
    val out: List<String> = emptyList(),
)
