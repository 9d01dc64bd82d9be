package de.quarerix.kasse

/** Hub-Identität für die LAN-Prüfung: Geheimnis, Tagesdatum und Geräte-ID des Hubs. */
data class LanAuthCfg(val secret: String, val date: String, val hubDeviceId: Int)
