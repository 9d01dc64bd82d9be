package de.quarerix.kasse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// Moves the row's swipe offset straight to nx, without animating.
internal suspend fun cartSwipeSnap(off: Animatable<Float, AnimationVector1D>, nx: Float) {
    // Any running animation on off is cancelled, so the snap wins over an in-flight fling or
    // settle.
    off.snapTo(nx)
}
