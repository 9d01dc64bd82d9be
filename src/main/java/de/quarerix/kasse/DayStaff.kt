package de.quarerix.kasse

// Karte pro Kassier im Tagesbericht.
data class DayStaff(val name: String = "", val n: Int = 0, val sum: Double = 0.0, val tip: Double = 0.0)
