package de.quarerix.kasse

import android.graphics.Matrix
import android.graphics.Shader
import android.util.Log
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Ein Boden als echte Textur: die Zeichenbefehle für eine Kachel werden einmal in ein
 * Bitmap gerendert und dann per Shader wiederholt gekachelt.
 */
class FloorTexture private constructor(
    private val shader: Shader,
    private val tilePx: Float
) {
    /**
     * The brush wraps the same shader, so changing the local matrix in draw affects every later
     * drawRect.
     */
    private val brush = ShaderBrush(shader)
    private val mat = Matrix()

    /** Boden lückenlos füllen; k = Welt→Leinwand-Skala → Kachelgröße folgt dem Zoom */
    fun draw(scope: DrawScope, k: Float) {
        // The bitmap was rendered at tilePx pixels per world unit, so scaling by k / tilePx maps
        // it to the current zoom. With k = 1 and tilePx = 2, the bitmap is drawn at half size.
        mat.setScale(k / tilePx, k / tilePx)
        shader.setLocalMatrix(mat)
        scope.drawRect(brush)
    }

    companion object {
        // Zellbreite, Zellhöhe und Anzahl Zellen je Kachelkante
        private fun cell(style: String): Triple<Float, Float, Int> = when (style) {
            "tiles" -> Triple(50f, 50f, 6)
            "concrete" -> Triple(160f, 160f, 4)
            "terrace" -> Triple(20f, 160f, 8)
            "carpet" -> Triple(10f, 10f, 4)
            "grass" -> Triple(90f, 90f, 4)
            "stone" -> Triple(70f, 45f, 6)
            else -> Triple(120f, 14f, 8)
        }

        /** Baut die Textur für einen Stil; null bei Fehler. */
        fun make(style: String, density: Density): FloorTexture? = try {
            val (wu, hu, cells) = cell(style)
            // Example for the default style with density 3: the edge is 120 × 8 = 960 units.
            // min(6, 2048 / 960 ≈ 2.13) gives k ≈ 2.13, so the tile is about 2048 × 238 px.
            val k = minOf(density.density * 2f, 2048f / maxOf(wu * cells, hu * cells)) // Kachelkante ≤ 2048 px
            // Truncation to Int can make the tile slightly smaller than the cell grid. The
            // coerceAtLeast guard keeps the bitmap at least 1 × 1.
            val tw = (wu * cells * k).toInt().coerceAtLeast(1)
            val th = (hu * cells * k).toInt().coerceAtLeast(1)
            val bmp = ImageBitmap(tw, th)
            // Zeichenbereich ragt eine Zelle über jede Kante der Kachel hinaus
            CanvasDrawScope().draw(density, LayoutDirection.Ltr, Canvas(bmp), Size(tw.toFloat(), th.toFloat())) {
                // Drawing one cell past each edge means shapes that cross the border still get their
                // cut-off parts. The repeated tiles then join without gaps.
                drawFloor(style, k, Rect(-wu * k, -hu * k, tw + wu * k, th + hu * k), period = cells)
            }
            FloorTexture(ImageShader(bmp, TileMode.Repeated, TileMode.Repeated), k)
        } catch (t: Throwable) {
            Log.w("TL", "floor texture: $t")
            null
        }
    }
}
