/*
 * Opens a visible sheet: resets the drag offset, then moves anim to 1, at once when animations are
 * off, otherwise from 0 over 180 ms.
 */
package de.quarerix.kasse

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

private suspend fun runSheetOpen(
    visible: Boolean,
    drag: Animatable<Float, AnimationVector1D>,
    ctx: Context,
    anim: Animatable<Float, AnimationVector1D>,
) {
    // A hidden sheet keeps its current drag and anim values.
    if (!visible) return
    drag.snapTo(0f)
    if (animationsOff(ctx)) anim.snapTo(1f)
    else { anim.snapTo(0f); anim.animateTo(1f, tween(180)) }
}
