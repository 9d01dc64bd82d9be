package de.quarerix.kasse

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Die Wisch-Gestik im Kategorie-Menü. */
internal class CatSwipe(private val scope: CoroutineScope) {
    // Verschiebung der Kacheln (horizontal, Richtung wie der Finger).
    var dragX by mutableFloatStateOf(0f)
    private var back: Job? = null

    /**
     * Während des Ziehens: ist die Richtung möglich (canGo), folgt es dem
     * Finger mit leichtem Widerstand; sonst ein steifer, auf [edge]
     * begrenzter Abweis – damit man merkt, dass es das Ende ist.
     */
    fun drag(dx: Float, canGo: Boolean, edge: Float) {
        // A free direction moves at 35% of the finger. A blocked one moves at 15% and is capped:
        // dx 200 with edge 20 gives 20, not 30.
        back?.cancel()
        dragX = if (canGo) dx * 0.35f else (dx * 0.15f).coerceIn(-edge, edge)
    }

    /**
     * Beim Loslassen: federt zurück. [bouncy] federt
     * merklich nach, normal kurz weich.
     */
    fun release(bouncy: Boolean) {
        // Captured before launching, so the animation starts where the finger let go.
        val from = dragX
        back?.cancel()
        back = scope.launch {
            val spec = if (bouncy) spring<Float>(
                dampingRatio = 0.4f,
                stiffness = Spring.StiffnessMedium
            ) else tween<Float>(180)
            // Starts at zero velocity and writes dragX every frame until a new drag() cancels it.
            animate(from, 0f, 0f, spec) { v, _ -> dragX = v }
        }
    }
}
