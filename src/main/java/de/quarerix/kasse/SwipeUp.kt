package de.quarerix.kasse

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.util.VelocityTracker
import kotlin.math.abs

// Calls onUp once when the finger has moved up more than `th` (px) from the
// down position, mostly vertically, while still pressed; or, on release, when
// the upward travel exceeds flickMin, is mostly vertical and the upward
// velocity exceeds flickV. Watched in the Initial pass.
internal suspend fun AwaitPointerEventScope.swipeUp(
    th: Float,
    flickMin: Float,   // minimum upward travel for a flick on release
    flickV: Float,     // upward velocity counted as a flick
    onUp: () -> Unit,
) {
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val vt = VelocityTracker()
    // Seeding with the down position gives the tracker a starting sample, so a release right after
    // one move still yields a velocity.
    vt.addPosition(down.uptimeMillis, down.position)
    var lastDx = 0f
    var lastDy = 0f
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        val ch = ev.changes.firstOrNull { it.id == down.id } ?: return
        vt.addPosition(ch.uptimeMillis, ch.position)
        if (!ch.pressed) {
            // Released below the threshold: only a fast, mostly vertical flick counts.
            val flicked = -lastDy > flickMin && -lastDy > kotlin.math.abs(lastDx) &&
                -vt.calculateVelocity().y > flickV
            if (flicked) { ch.consume(); onUp() }
            return
        }
        lastDx = ch.position.x - down.position.x
        lastDy = ch.position.y - down.position.y
        // Distance is measured from down, not accumulated, so y grows downward and upward travel
        // is negative lastDy.
        val steppedUp = -lastDy > th && -lastDy > kotlin.math.abs(lastDx)
        if (steppedUp) {
            for (c in ev.changes) c.consume()
            onUp()
            // Leaving the loop ensures onUp fires only once per gesture.
            break // no further steps, wait for release
        }
    }
    // After the step, consume all events until every pointer is released.
    while (true) {
        val ev = awaitPointerEvent(PointerEventPass.Initial)
        for (c in ev.changes) c.consume()
        // Waiting for all pointers, not just the tracked one, keeps a second finger from starting
        // a scroll afterwards.
        if (ev.changes.none { it.pressed }) break
    }
}
