package de.quarerix.kasse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Verschiebt den Drag um d und begrenzt ihn auf die Seite, zu der das Sheet geschlossen wird. */
private suspend fun dragStep(
    drag: Animatable<Float, AnimationVector1D>,
    fromTop: Boolean,
    d: Float,
) {
    // Clamped so a top sheet only moves up (≤0) and a bottom sheet only down (≥0); e.g. a top
    // sheet at -10 with d=+30 stays at 0.
    drag.snapTo(if (fromTop) (drag.value + d).coerceAtMost(0f) else (drag.value + d).coerceAtLeast(0f))
}
