/*
 * Wraps one composable in observable state, so its content can be swapped without replacing the
 * layer.
 */
package de.quarerix.kasse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class OverlayLayer(content: @Composable () -> Unit) {
    /**
     * Starts from the constructor argument; reassigning it recomposes readers.
     */
    var content: @Composable () -> Unit by mutableStateOf(content)
}
