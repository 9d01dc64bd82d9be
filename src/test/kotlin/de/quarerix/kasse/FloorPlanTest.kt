package de.quarerix.kasse

import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Welcher Tisch unter einem Punkt des Saalplans liegt (Zoom, Drehung, runde Tische). */
class FloorPlanTest {
    private val all = listOf(
        TableInfo(name = "1", x = 100, y = 100, w = 120, h = 40),
        // um 90° gedreht: Mitte (360, 120), steht senkrecht von y 60 bis 180
        TableInfo(name = "2", x = 300, y = 100, w = 120, h = 40, angle = 90),
        TableInfo(name = "3", x = 100, y = 300, w = 100, h = 100, shape = "round"),
    )

    private fun at(x: Float, y: Float, k: Float = 1f) = tableAt(all, Offset(x, y), k)?.name

    @Test
    fun hitTestFollowsZoomRotationAndRoundPlates() {
        assertEquals("1", at(210f, 135f))
        assertEquals("1", at(420f, 270f, k = 2f))
        assertNull(at(420f, 270f))
        assertEquals("2", at(360f, 170f))
        assertNull(at(410f, 120f))
        assertEquals("3", at(150f, 350f))
        assertNull(at(105f, 305f))
    }
}
