package de.quarerix.kasse

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.positionChange
import kotlin.math.abs

// Horizontal swipe for one pointer, watched in the Initial pass.
// Before the swipe becomes active, vertical movement (beyond slop and more
// than half the horizontal drag) ends tracking without consuming anything,
// so scrolling can still take the gesture. Horizontal movement beyond slop
// and more than twice the vertical drag activates the swipe; from then on
// every event is consumed, onDrag gets the accumulated horizontal drag, and
// onEnd gets it when the finger lifts.
internal suspend fun AwaitPointerEventScope.horizontalSwipe(
    onEnd: (Float) -> Unit,
    slop: Float,
    onDrag: (Float) -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    var dx = 0f
    var dy = 0f
    var active = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Losing the tracked pointer ends the gesture with neither onDrag nor onEnd called.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) {
            if (active) {
                change.consume()
                onEnd(dx)
            }
            return
        }
        val d = change.positionChange()
        dx += d.x
        dy += d.y
        if (!active) {
            // The 2x and 0.5x ratios leave a dead band where neither test passes and tracking
            // continues, e.g. dx=12, dy=8 with slop 10.
            if (abs(dy) > slop && abs(dy) * 2f > abs(dx)) return // never active: handed off to scroll
            // Slop is measured on the accumulated drag, so slow movement still activates once the
            // total passes it.
            if (abs(dx) > slop && abs(dx) > 2f * abs(dy)) active = true
        }
        if (active) {
            // Once active, the swipe owns the gesture: consume every change.
            for (c in event.changes) c.consume()
            // The value passed is the total since down, not this event's delta.
            onDrag(dx)
        }
    }
}
