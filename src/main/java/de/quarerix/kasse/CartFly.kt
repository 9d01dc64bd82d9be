/*
 * Animates items flying to a cart chip. A tap site calls CartFly.launch with a root-coordinate
 * start point; this adds a CartFlight to a snapshot list and drives its progress in the shared
 * coroutine scope. CartFlyLayer draws each listed flight along a quadratic curve toward the chip
 * bounds that cartFlyTarget records, and cartFlyTarget also scales the chip by the bump value. The
 * chip must be laid out, so that target is set, before any flight can start; until then launch
 * falls back to a bump alone.
 */
package de.quarerix.kasse

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlin.math.min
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

    /**
     * Overshoots to 1.25 in 90 ms, then springs back to 1 with low damping, so the chip wobbles
     * once. A new bump cancels one still running on the same Animatable and restarts from the
     * current scale.
     */
    fun bumpNow() {
        scope.launch {
            bump.animateTo(1.25f, tween(90))
            bump.animateTo(1f, spring(dampingRatio = 0.45f, stiffness = 1500f))
        }
    }

    /**
     * Snapshot list, so CartFlyLayer recomposes whenever a flight is added or removed.
     */
    val flights: SnapshotStateList<CartFlight> = mutableStateListOf<CartFlight>()
    /**
     * Increments once per flight and gives each one the unique key that CartFlyLayer uses.
     */
    private var nextId = 0L

    /** Global position of the flight overlay. */
    var layerPos = Offset.Zero

    /** Launch one flight item → target and pulse the chip when it lands
     *  (and immediately when there is nothing to fly). Reduced motion skips
     *  flights entirely — the chip bump still fires. */
    fun launch(from: Offset?) {
        // The center is read once here; a chip that moves later does not redirect flights already
        // in the air.
        val to = target?.center
        if (from == null || to == null || reduceMotion()) {
            bumpNow()
            return
        }
        val f = CartFlight(nextId++, from, to)
        flights.add(f)
        // The finally block removes the flight even when the scope is cancelled mid-animation. The
        // haptic and the bump fire only after a full landing.
        scope.launch {
            try {
                f.t.animateTo(1f, tween(380, easing = FastOutSlowInEasing))
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                bumpNow()
            } finally {
                flights.remove(f)
            }
        }
    }

}

val LocalCartFly = compositionLocalOf<CartFly?> { null }

@Composable
fun rememberCartFly(): CartFly {
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val ctx = LocalContext.current
    // Built once without keys; the reduceMotion lambda is evaluated on every launch, so a changed
    // animation setting still takes effect.
    return remember {
        CartFly(scope, haptic) { animationsOff(ctx) }
    }
}

/**
 * With a null fly the modifier is returned unchanged, so the chip needs no provider.
 */
fun Modifier.cartFlyTarget(fly: CartFly?): Modifier {
    if (fly == null) return this
    return this
        .onGloballyPositioned { coords -> fly.target = coords.boundsInRoot() }
        .graphicsLayer {
            // Bump is read inside the layer block, so the scale changes redraw only the layer and
            // do not recompose.
            val s = fly.bump.value
            scaleX = s; scaleY = s
        }
}

@Composable
fun rememberTapOrigin(): TapOrigin = remember { TapOrigin() }

/**
 * Zeichnet die fliegenden Logos über dem gesamten Screen.
 * Position: am Root-Koordinatensystem ausgerichtet, damit die Quadratic-Bezier-
 * Kurve der Tap- und Ziel-Bounds in derselben Welt liegt.
 */
@Composable
fun CartFlyLayer(fly: CartFly) {
    val t = TL
    val density = LocalDensity.current
    // The control point sits 70 dp above the higher endpoint. For from.y = 800, to.y = 100 and a
    // 70 px lift, it lands at y = 30.
    val arcLiftPx = with(density) { 70.dp.toPx() }
    val sizeHalfPx = with(density) { 15.dp.toPx() }

    // Position des Layers in Root-Koordinaten, um die Flugbahn darauf umzurechnen.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { fly.layerPos = it.positionInRoot() },
        contentAlignment = Alignment.TopStart
    ) {
        // key(f.id) keeps each flight's composition tied to its own entry when earlier flights are
        // removed.
        fly.flights.forEach { f ->
            key(f.id) {
                val from = f.from
                val to = f.to
                val arcCtrl = Offset(
                    x = (from.x + to.x) / 2f,
                    y = min(from.y, to.y) - arcLiftPx
                )
                val logo = painterResource(id = R.drawable.kasse_logo)
                Image(
                    painter = logo,
                    contentDescription = null,
                    modifier = Modifier
                        .graphicsLayer {
                            val p = f.t.value
                            val inv = 1f - p
                            // Quadratic Bezier. At p = 0.5 this gives 0.25·from + 0.5·ctrl +
                            // 0.25·to.
                            val x = inv * inv * f.from.x + 2 * inv * p * arcCtrl.x + p * p * f.to.x
                            val y = inv * inv * f.from.y + 2 * inv * p * arcCtrl.y + p * p * f.to.y
                            // Converts the root-space point into layer space and subtracts half
                            // the 30 dp size, so the logo's center follows the curve.
                            translationX = x - fly.layerPos.x - sizeHalfPx
                            translationY = y - fly.layerPos.y - sizeHalfPx
                            // Shrinks from full size to 0.4 at arrival.
                            val s = 1f - 0.6f * p
                            scaleX = s; scaleY = s
                            // Fully opaque until 75% of the flight, then fades linearly. At p =
                            // 0.875, alpha = 0.125 / 0.25 = 0.5.
                            alpha = if (p < 0.75f) 1f else (1f - p) / 0.25f
                        }
                        .size(30.dp)
                        .shadow(6.dp, RoundedCornerShape(9.dp))
                        .clip(RoundedCornerShape(9.dp))
                        .border(
                            1.5f.dp,
                            if (t.isDark) Color.White.copy(alpha = 0.25f) else Color.White,
                            RoundedCornerShape(9.dp)
                        )
                )
            }
        }
    }
}
