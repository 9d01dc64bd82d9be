/*
 * Pinch-zoom handler for the table map: within one gesture, each event with two or more pressed
 * pointers rescales the current zoom by the new-to-previous distance ratio, clamped between
 * minZoomNow and 4, and consumes those pointers.
 */
package de.quarerix.kasse

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TableMapZoomHandler(
    private val setZoomNow: State<(Float) -> Unit>,
    private val curZoom: State<Float>,
    private val minZoomNow: MutableFloatState,
) : PointerInputEventHandler {
    public override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Pinch zoom: scale by the change of the distance between the first two pressed pointers
            var last: Float = -1f
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                val active = event.changes.filter { it.pressed }
                if (active.size < 2) {
                    if (event.changes.none { it.pressed }) break
                    // Below two fingers the baseline is cleared, so a new pair only records its
                    // distance first instead of jumping.
                    last = -1f
                } else {
                    val a = active[0].position
                    val b = active[1].position
                    val d: Float = (a - b).getDistance()
                    if (last > 0f && d > 0f) {
                        // Example: zoom 1.5, last 200, d 240 gives 1.8; d 100 with minimum 1 gives
                        // 0.75, clamped to 1.
                        setZoomNow.value.invoke((curZoom.value * d / last).coerceIn(minZoomNow.floatValue, 4.0f))
                    }
                    for (change in active) {
                        change.consume()
                    }
                    last = d
                }
            }
        }
    }
}
