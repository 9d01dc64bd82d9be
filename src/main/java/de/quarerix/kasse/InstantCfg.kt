package de.quarerix.kasse

/** Einstellungen der Echtzeitüberweisung aus der Kassen-Konfig; die Kasse liest daraus noch nichts. */
class InstantCfg
