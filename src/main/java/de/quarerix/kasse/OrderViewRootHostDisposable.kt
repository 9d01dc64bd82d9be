/*
 * When its effect is disposed, sets the overlay host's content to null.
 */
package de.quarerix.kasse

import androidx.compose.runtime.DisposableEffectResult

internal class OrderViewRootHostDisposable(private val rootHost: OverlayHost) : DisposableEffectResult {
    override fun dispose() { rootHost.content = null }
}
