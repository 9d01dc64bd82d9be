package de.quarerix.kasse

// Hub im LAN über Geheimnis und Hub-Geräte-ID suchen; fehlende Werte werden zu "" bzw. 0.
fun lanTickF1(l: LanInfo): Pair<String, Int> = LanDiscovery.find(l.secret ?: "", l.hub_device_id ?: 0)
