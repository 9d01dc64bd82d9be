package de.quarerix.kasse

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

/** Ein gemeinsamer Gson für alle LAN-Klassen. */
internal object LanJson {
    /**
     * Numbers in untyped maps would otherwise all become Double.
     */
    val gson: Gson = GsonBuilder()
        .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE) // ganze Zahlen als Long, sonst Double
        .disableHtmlEscaping()
        .create()
}
