package de.quarerix.kasse

/** Fernbefehl der Verwaltung an eine Kiosk-Kasse: Sperre an/aus, Geräteverwaltung aufheben. */
data class KioskCmd(val on: Boolean? = null, val release: Boolean? = null)
