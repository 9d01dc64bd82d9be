/*
 * Holds the shared colors for the floor and object renderers, plus two deterministic noise
 * functions. Renderers can pass grid coordinates to h or hp to vary a shade per cell. Because hp
 * wraps its coordinates, a pattern repeats seamlessly every p cells, as a repeating tile needs.
 */
package de.quarerix.kasse

import androidx.compose.ui.graphics.Color
import kotlin.math.abs

// Farbpalette für die Boden- und Objekt-Renderer.
object FloorPalette {
    // Holzboden
    val wood1 = Color(0xFFC9A97C); val wood2 = Color(0xFFBF9D70); val wood3 = Color(0xFFC4A378)
    /**
     * Colors are ARGB, so the 0x66 lead byte here, like the other lead bytes below FF, makes gap
     * and spot colors partly transparent over their base.
     */
    val woodGap = Color(0x66A98A5E)
    // Fliesen / Beton / Teppich / Terrasse / Stein / Gras
    val tile = Color(0xFFE9E6DF); val tile2 = Color(0xFFE4E1D9); val grout = Color(0xFFD6D2C8)
    val concrete = Color(0xFFC8C8C4); val concreteSpot = Color(0x59B4B4AF)
    val carpet = Color(0xFF8F7F73); val carpetDot = Color(0x1FFFFFFF)
    val terrace1 = Color(0xFFB48A5C); val terrace2 = Color(0xFFA97F52); val terraceGap = Color(0x80876240)
    val stone1 = Color(0xFFB7B3A8); val stone2 = Color(0xFFAEAA9F); val stoneGap = Color(0xFF9F9B90)
    val grass = Color(0xFF7F9D5A); val grassDark = Color(0x40527A38); val grassLight = Color(0x338AA864)
    // Platte
    val plateTop = Color(0xFF7A5236); val plateBottom = Color(0xFF5B3F2A); val plateEdge = Color(0xCC9A7352)
    // Stühle, Schatten, Wände, Fenster, Pflanzen, Treppe
    val chair = Color(0xFFE6E2D8); val chairLine = Color(0xFFB9B2A4); val chairBack = Color(0xFFD3CEC2)
    val shadow = Color(0x33000000); val shadowSoft = Color(0x1A000000)
    val wall = Color(0xFF3A3A36); val wallLight = Color(0xFF55554F); val window = Color(0xFFCFE4F0); val windowLine = Color(0xFFFFFFFF)
    val pot = Color(0xFFB0613F); val potDark = Color(0xFF8E4B2F)
    val leaf1 = Color(0xFF3F7A3A); val leaf2 = Color(0xFF5A9A4A); val leaf3 = Color(0xFF2F6330)
    val stairs = Color(0xFFD9D5CC); val stairsLine = Color(0xFFA8A49A)
    // Bartresen
    val barTop = Color(0xFF6A4733); val barBottom = Color(0xFF4A3425); val barEdge = Color(0xCC8E6448)
    val soft = Color(0xFFE9EBE4)

    /** deterministisches Rauschen 0..1 für (i,j) */
    fun h(i: Int, j: Int): Float {
        // The same (i, j) always hashes to the same value, and Int multiplication that overflows
        // simply wraps as part of the mixing.
        var h = i * 73_856_093 xor (j * 19_349_663)
        h = (h xor (h ushr 13)) * 1_540_483_477
        // Keeps four decimal steps: the result is (|h| mod 10000) / 10000, so an |h| of 123456
        // gives 0.3456.
        return (abs(h xor (h ushr 15)) % 10_000) / 10_000f
    }

    /** periodisches Rauschen: wiederholt sich alle p Schritte in beiden Richtungen */
    fun hp(i: Int, j: Int, p: Int): Float = h(((i % p) + p) % p, ((j % p) + p) % p)
}
