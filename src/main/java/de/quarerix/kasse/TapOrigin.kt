package de.quarerix.kasse

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.center

/** Merkt sich, wo auf dem Element zuletzt ein Tap landete, und liefert diesen
 *  Punkt in Root-Koordinaten. Kein Compose-State: Änderungen lösen keine
 *  Rekomposition aus. */
class TapOrigin {
    var coords: LayoutCoordinates? = null
    /** Lokale Koordinate in [coords]; `null` springt auf die Mitte zurück. */
    var pos: Offset? = null

    /**
     * Built once per instance; pointerInput(Unit) never restarts its gesture loop.
     */
    val modifier: Modifier = Modifier
        .onGloballyPositioned { coords = it }
        .pointerInput(Unit) {
            awaitEachGesture {
                // Initial pass with requireUnconsumed = false records the touch before any child
                // handler can consume it, so child buttons do not hide the tap position.
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                pos = down.position
            }
        }

    /** Der Ursprung in Root-Koordinaten; `null`, solange das Element nicht angehängt ist. */
    fun root(): Offset? {
        // Detached coordinates cannot be mapped to root, so null is returned instead.
        val c = coords?.takeIf { it.isAttached } ?: return null
        // Without a recorded tap, the centre is used; a 200×100 element yields local (100, 100/2)
        // = (100, 50).
        val local = pos ?: c.size.center.let { Offset(it.x.toFloat(), it.y.toFloat()) }
        return c.localToRoot(local)
    }
}
