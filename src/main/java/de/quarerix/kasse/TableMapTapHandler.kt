/*
 * Pointer-input handler for the table map: on a double tap it calls the setter held in setZoomNow
 * with minZoomNow, both read at tap time, so later updates apply without restarting the handler.
 */
package de.quarerix.kasse

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TableMapTapHandler(
    private val setZoomNow: State<(Float) -> Unit>,
    private val minZoomNow: MutableFloatState,
) : PointerInputEventHandler {
    public override suspend fun PointerInputScope.invoke() {
        // A double tap resets the zoom to its minimum
        detectTapGestures(onDoubleTap = { setZoomNow.value.invoke(minZoomNow.floatValue) })
    }
}
