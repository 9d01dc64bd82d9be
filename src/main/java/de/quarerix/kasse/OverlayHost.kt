/*
 * Holds overlay Compose state: one optional content slot plus an observable list of layers.
 */
package de.quarerix.kasse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Hält Overlay-Inhalte.
class OverlayHost {
    /**
     * Null means no single overlay is set; assigning a value recomposes readers.
     */
    var content: (@Composable () -> Unit)? by mutableStateOf<(@Composable () -> Unit)?>(null)
    val layers = mutableStateListOf<OverlayLayer>()
}
