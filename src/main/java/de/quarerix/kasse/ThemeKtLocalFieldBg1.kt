package de.quarerix.kasse

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Hintergrundfarbe für Eingabefelder; `null`, solange keine bereitgestellt wird. */
val LocalFieldBg = compositionLocalOf<Color?> { null }
