/*
 * When its effect is disposed, resets store.orderReview to false.
 */
package de.quarerix.kasse

import androidx.compose.runtime.DisposableEffectResult

internal class StoreReviewDisposable(private val store: AppStore) : DisposableEffectResult {
    override fun dispose() { store.orderReview = false }
}
