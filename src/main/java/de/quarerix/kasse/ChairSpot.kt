/*
 * Bundles an Offset c with three floats: angle, w and d.
 */
package de.quarerix.kasse

import androidx.compose.ui.geometry.Offset

data class ChairSpot(val c: Offset, val angle: Float, val w: Float, val d: Float)
