package de.quarerix.kasse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns the fly-to-cart animation: several flights can be airborne at once
 * toward the cart chip's [target] rect, and the chip gets the [bump] feedback.
 */
class CartFly(
    private val scope: CoroutineScope,
    internal val haptic: HapticFeedback,
    private val reduceMotion: () -> Boolean,
) {
    /** Cart-chip bounds; its center is the flight endpoint. */
    var target: Rect? = null

    /** Scale bump of the cart chip (spring on add). */
    val bump = Animatable(1f)

    fun bumpNow() {
        // Two steps in one coroutine: a quick 90 ms grow to 1.25×, then a bouncy spring back to
        // 1×.
        scope.launch {
            bump.animateTo(1.25f, tween(90))
            bump.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 1500f))
        }
    }

    val flights: SnapshotStateList<CartFlight> = mutableStateListOf<CartFlight>()
    private var nextId = 0L

    /** Global position of the flight overlay. */
    var layerPos = Offset.Zero

    /** Launch one flight item → target and pulse the chip when it lands
     *  (and immediately when there is nothing to fly). Reduced motion skips
     *  flights entirely — the chip bump still fires. */
    fun launch(from: Offset?) {
        // The endpoint is read once at launch, so a flight keeps its course if the chip moves
        // mid-air.
        val to = target?.center
        // With no start point, no chip bounds or reduced motion, the chip still pulses so every
        // add gets feedback.
        if (from == null || to == null || reduceMotion()) {
            bumpNow()
            return
        }
        // Ids only grow, so each flight in the list keeps a distinct key even when several are
        // airborne.
        val f = CartFlight(nextId++, from, to)
        flights.add(f)
        scope.launch {
            try {
                f.t.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                bumpNow()
            } finally {
                // Runs even when the animation is cancelled, so a flight never stays stuck in the
                // overlay.
                flights.remove(f)
            }
        }
    }

}
