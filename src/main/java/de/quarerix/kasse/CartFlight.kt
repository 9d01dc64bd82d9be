package de.quarerix.kasse

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset

/**
 * FLY-TO-CART: one in-flight marker per add, animated by [t]
 * 0→1 between [from] and [to].
 */
class CartFlight(val id: Long, val from: Offset, val to: Offset) {
    /**
     * Starts at 0 (at [from]) and ends at 1 (at [to]).
     */
    val t = Animatable(0f)
}
