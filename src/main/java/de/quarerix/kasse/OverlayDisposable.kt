/*
 * Removes the given layer from the host's layers when the owning effect is disposed.
 */
package de.quarerix.kasse

import androidx.compose.runtime.DisposableEffectResult

private class OverlayDisposable(
    private val host: OverlayHost,
    private val layer: OverlayLayer,
) : DisposableEffectResult {
    override fun dispose() { host.layers.remove(layer) }
}
