package de.quarerix.kasse

import androidx.compose.ui.graphics.Color

/** Farbpalette der Kasse. */
data class TLColors(
    val accent: Color,
    val ink: Color,         // Text
    val dark: Color,
    val panel: Color,
    val soft: Color,
    val card: Color,        // Karten
    val cash: Color,        // Preise
    val line: Color,        // Trennlinien
    val secondary: Color,   // Sekundärtext
    val isDark: Boolean,
    val highlight: Color,
    val onHighlight: Color, // Text darauf
    val fill: Color,
    val tertiary: Color,
    val danger: Color,        // Fehler
    val warn: Color,          // Warnung
    val ok: Color,            // Erfolg
    val bar: Color,
)
