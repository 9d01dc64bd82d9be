/*
 * At drag end, decides whether the sheet springs back to offset 0 or closes, using a 110 dp
 * distance or a 2500 velocity limit in the closing direction.
 */
package de.quarerix.kasse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

private suspend fun sheetDragEnd(
    dens: Density,
    fromTop: Boolean,
    drag: Animatable<Float, AnimationVector1D>,
    close: State<() -> Unit>,
    velocity: Float,
) {
    val threshold = with(dens) { 110.dp.toPx() }
    // Example: with fromTop false and a drag past 110 dp in pixels, stay is false and close runs.
    val stay = if (fromTop) {
        !(drag.value < -threshold || velocity < -2500f)
    } else {
        !(drag.value > threshold || velocity > 2500f)
    }
    // close is read from State when this line runs, so the current callback is called.
    if (stay) drag.animateTo(0f, tween(140))
    else close.value()
}
