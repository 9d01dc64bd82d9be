package de.quarerix.kasse

/** Kassen-Terminal mit Namen und Kennzeichnung, ob es dieses Gerät ist bzw. vorgeschlagen wird. */
data class Terminal(val id: Int = 0, val name: String = "", val mine: Boolean = false, val suggest: Boolean = false) {
    /** Anzeigename; bei Vorschlägen mit Hinweis, ob es dieses Gerät ist oder zuletzt benutzt wurde. */
    val label: String get() = if (suggest) name + (if (mine) L(" · dieses Gerät") else L(" · zuletzt benutzt")) else name
}
