/*
 * Renders one room of a restaurant floor plan with Compose and turns touches on it into table
 * actions. TableMap takes the room's tables and shapes from the store and computes a world size
 * and a scale k (world units to pixels). Its Canvas then draws the floor, the furnishings, the
 * chairs and the table tops in that order, so each layer covers the one before. Every drawing
 * helper multiplies its world-unit sizes by the same k, and several leave out fine detail when k
 * is small. chairSpots uses room and along to fit chairs against neighbouring rectangles, and
 * tableAt maps a touch back to a table using the same tableRect geometry as the drawing.
 */
package de.quarerix.kasse

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sin

/** Zeichnet einen Bodenbelag flächig in [area]. [k] = Zeichenmaßstab. */
fun DrawScope.drawFloor(style: String, k: Float, area: Rect = Rect(0f, 0f, size.width, size.height), ox: Float = 0f, oy: Float = 0f, period: Int = 0) {
  // Picks the noise source: the periodic hp when period is positive, otherwise h. drawPlanks
  // builds the same lambda, so a pattern drawn with a period repeats in both.
  val hv: (Int, Int) -> Float = { a, b -> if (period > 0) FloorPalette.hp(a, b, period) else FloorPalette.h(a, b) }
  // Belag nur innerhalb von [area] zeichnen.
  clipRect(area.left, area.top, area.right, area.bottom) {
    // Any style string not matched below falls through to the wood planks in the else branch.
    when (style) {
      "terrace" -> drawPlanks(k, area, FloorPalette.terrace1, FloorPalette.terrace2, FloorPalette.terrace1, FloorPalette.terraceGap, 20f, 160f, true, period)
      "tiles" -> {
        drawRect(FloorPalette.tile, area.topLeft, area.size)
        // Tiles are 50 world units square. The loops start one cell before the area and end one
        // cell after it, so cells cut by an edge are still filled; for example area.left 120 and
        // cell 50 give x0 = floor(2.4) - 1 = 1, so the first column starts at x 50.
        val cell = 50f * k
        val x0 = (floor(area.left / cell)).toInt() - 1
        val y0 = (floor(area.top / cell)).toInt() - 1
        for (ix in x0..(area.right / cell).toInt() + 1) {
          for (iy in y0..(area.bottom / cell).toInt() + 1) {
            // The tint depends only on the cell index, so the same tiles stay tinted when the area
            // or the scroll position changes.
            if (hv(ix, iy) > 0.55f) drawRect(FloorPalette.tile2, Offset(ix * cell, iy * cell), Size(cell, cell))
          }
        }
        // Grout lines start on the cell grid at x0 * cell rather than at area.left, so they fall
        // on tile edges; clipRect hides whatever lies outside the area.
        var xx = x0 * cell; while (xx < area.right) { drawLine(FloorPalette.grout, Offset(xx, area.top), Offset(xx, area.bottom), 1.5f); xx += cell }
        var yy = y0 * cell; while (yy < area.bottom) { drawLine(FloorPalette.grout, Offset(area.left, yy), Offset(area.right, yy), 1.5f); yy += cell }
      }
      "carpet" -> {
        drawRect(FloorPalette.carpet, area.topLeft, area.size)
        val step = 10f * k
        // Below 3 pixels between dots, only the plain carpet colour is drawn; at k = 0.25 the step
        // is 2.5, so no dots appear.
        if (step >= 3f) {
          var y = floor(area.top / step) * step
          var row = 0
          while (y < area.bottom) {
            // Odd rows are shifted by half a step, which staggers the dot grid.
            var x = floor(area.left / step) * step + if (row % 2 == 0) 0f else step / 2f
            while (x < area.right) {
              drawCircle(FloorPalette.carpetDot, step * 0.16f, Offset(x, y))
              x += step
            }
            y += step; row++
          }
        }
      }
      "concrete" -> {
        drawRect(FloorPalette.concrete, area.topLeft, area.size)
        val cell = 160f * k
        for (ix in (area.left / cell).toInt() - 1..(area.right / cell).toInt() + 1) {
          for (iy in (area.top / cell).toInt() - 1..(area.bottom / cell).toInt() + 1) {
            // The spot radius is 40 + 50·hv world units. The centre is moved inside its cell by hv
            // called with swapped or shifted arguments, so size and position do not follow each
            // other.
            val rad = (40f + hv(ix, iy) * 50f) * k
            val cx = ix * cell + hv(iy, ix) * cell; val cy = iy * cell + hv(ix + 7, iy) * cell
            // The radial gradient fades to transparent at the spot radius, which gives soft
            // blotches instead of hard discs.
            drawCircle(Brush.radialGradient(listOf(FloorPalette.concreteSpot, Color.Transparent), center = Offset(cx, cy), radius = rad), rad, Offset(cx, cy))
          }
        }
      }
      "grass" -> {
        drawRect(FloorPalette.grass, area.topLeft, area.size)
        val cell = 90f * k
        for (ix in (area.left / cell).toInt() - 1..(area.right / cell).toInt() + 1) {
          for (iy in (area.top / cell).toInt() - 1..(area.bottom / cell).toInt() + 1) {
            // Grass follows the same per-cell scheme as concrete. A further hv value chooses
            // between the dark and light tuft, and the radius is 25 + 30·hv units.
            val cx = ix * cell + hv(ix, iy) * cell; val cy = iy * cell + hv(iy, ix) * cell
            drawCircle(if (hv(ix, iy + 5) > 0.5f) FloorPalette.grassDark else FloorPalette.grassLight, (25f + hv(ix + 3, iy) * 30f) * k, Offset(cx, cy))
          }
        }
      }
      "stone" -> {
        drawRect(FloorPalette.stone1, area.topLeft, area.size)
        // Stones are 70 × 45 world units; the 3-pixel gap is not scaled by k.
        val tw = 70f * k; val th = 45f * k; val gap = 3f
        var y = floor(area.top / th) * th; var row = 0
        while (y < area.bottom) {
          // Odd rows are shifted left by half a stone, giving a running bond; rows start on the
          // grid line at or above area.top.
          var x = floor(area.left / tw) * tw - if (row % 2 == 0) 0f else tw / 2f
          while (x < area.right) {
            // The shade comes from the stone's grid index, so it does not change while scrolling;
            // toInt truncates toward zero.
            drawRoundRect(if (hv((x / tw).toInt(), (y / th).toInt()) > 0.5f) FloorPalette.stone2 else FloorPalette.stone1, Offset(x + gap / 2f, y + gap / 2f), Size(tw - gap, th - gap), CornerRadius(4f * k))
            drawRoundRect(FloorPalette.stoneGap, Offset(x + gap / 2f, y + gap / 2f), Size(tw - gap, th - gap), CornerRadius(4f * k), style = Stroke(width = 1f))
            x += tw
          }
          y += th; row++
        }
      }
      else -> drawPlanks(k, area, FloorPalette.wood1, FloorPalette.wood2, FloorPalette.wood3, FloorPalette.woodGap, 14f, 120f, false, period)
    }
  }
}

/** Zeichnet Dielen/Terrassendielen flächig. [vertical] = Dielen verlaufen in y-Richtung. */
private fun DrawScope.drawPlanks(k: Float, rect: Rect, c1: Color, c2: Color, c3: Color, gap: Color, plankH: Float, plankL: Float, vertical: Boolean, period: Int = 0) {
  val hv: (Int, Int) -> Float = { a, b -> if (period > 0) FloorPalette.hp(a, b, period) else FloorPalette.h(a, b) }
  // The base colour fills the whole rect before the planks are drawn over it.
  drawRect(c1, rect.topLeft, rect.size)
  if (!vertical) {
    // In the horizontal layout each row is plankH·k thick and holds planks plankL·k long. Rows
    // start on the grid line at or above rect.top, so they line up with the world origin.
    val h = plankH * k; val l = plankL * k
    var y = floor(rect.top / h) * h; var row = 0
    while (y < rect.bottom) {
      val off = if (row % 2 == 0) 0f else l / 2f   // versetzter Fugenverlauf
      // Each row starts on the grid shifted by off. For example, rect.left 100, l 120 and off 60
      // give floor(40/120)·120 + 60 = 60, so the first plank covers the left edge.
      var x = floor((rect.left - off) / l) * l + off
      while (x < rect.right) {
        // shade is split into thirds to pick one of three plank shades.
        val shade = hv((x / l).toInt(), (y / h).toInt())
        drawRect(if (shade < 0.33f) c1 else if (shade < 0.66f) c2 else c3, Offset(x, y), Size(l, h))
        // Butt joints appear only from k 0.35 and row joints only from k 0.25, so at small scales
        // the boards merge into one surface.
        if (k >= 0.35f) drawLine(gap, Offset(x, y), Offset(x, y + h), 1f)
        x += l
      }
      if (k >= 0.25f) drawLine(gap, Offset(rect.left, y), Offset(rect.right, y), 1f)
      y += h; row++
    }
  } else {
    // The vertical layout swaps the axes: plankH becomes the width of each column and the stagger
    // runs along y.
    val w = plankH * k; val l = plankL * k
    var x = floor(rect.left / w) * w; var col = 0
    while (x < rect.right) {
      val off = if (col % 2 == 0) 0f else l / 2f
      var y = floor((rect.top - off) / l) * l + off
      while (y < rect.bottom) {
        val shade = hv((x / w).toInt(), (y / l).toInt())
        drawRect(if (shade < 0.33f) c1 else if (shade < 0.66f) c2 else c3, Offset(x, y), Size(w, l))
        if (k >= 0.35f) drawLine(gap, Offset(x, y), Offset(x + w, y), 1f)
        y += l
      }
      if (k >= 0.25f) drawLine(gap, Offset(x, rect.top), Offset(x, rect.bottom), 1f)
      x += w; col++
    }
  }
}

/** Zeichnet einen 2D-Tisch/Einrichtungsgegenstand mit Schatten in [r]. */
fun DrawScope.drawShape(s: ShapeInfo, r: Rect, k: Float) {
  // The optional hex colour loses its leading '#' and gets full alpha ORed in, so "#3366CC"
  // becomes 0xFF3366CC. A null or unparsable value gives null, and the palette's soft colour is
  // used instead.
  val custom = s.color?.removePrefix("#")?.toLongOrNull(16)?.let { Color(0xFF000000L or it) }
  when (s.kind) {
    "triangle" -> {
      // The apex sits at the top centre and the base along the bottom edge.
      val p = Path().apply {
        moveTo(r.center.x, r.top); lineTo(r.right, r.bottom); lineTo(r.left, r.bottom); close()
      }
      drawPath(p, custom ?: FloorPalette.soft)
    }
    "polygon" -> {
      // The side count defaults to 6 and is clamped to 3–12.
      val n = (s.sides ?: 6).coerceIn(3, 12)
      val p = Path().apply {
        for (j in 0 until n) {
          // Starting at −π/2 puts the first vertex at the top; the vertices lie on the ellipse
          // inscribed in r.
          val a = (2 * PI * j / n) - PI / 2
          val pt = Offset(r.center.x + ((r.width / 2f) * cos(a)).toFloat(), r.center.y + ((r.height / 2f) * sin(a)).toFloat())
          if (j == 0) moveTo(pt.x, pt.y) else lineTo(pt.x, pt.y)
        }
        close()
      }
      drawPath(p, custom ?: FloorPalette.soft)
      drawPath(p, Color(0x24000000), style = Stroke(width = 1.5f))
    }
    "plant" -> {
      val c = r.center; val half = minOf(r.width, r.height) / 2f
      // The shadow is offset down and right, and the pot is two circles with the lighter one
      // nudged up-left.
      drawCircle(FloorPalette.shadow, half * 0.55f, c + Offset(2f * k, 4f * k))
      drawCircle(FloorPalette.potDark, half * 0.5f, c); drawCircle(FloorPalette.pot, half * 0.44f, c - Offset(0.04f * half, 0.04f * half))
      for (i in 0 until 7) {
        val ang = i * 360f / 7f + 12f
        // Seven leaves are drawn pointing up in a frame turned 360/7° per leaf, starting at 12°.
        // Each leaf's shadow oval is drawn 2k lower first.
        rotate(ang, c) {
          drawOval(FloorPalette.shadowSoft, Offset(c.x - half * 0.16f, c.y - half * 0.98f + 2f * k), Size(half * 0.34f, half * 0.92f))
          drawOval(if (i % 2 == 0) FloorPalette.leaf1 else FloorPalette.leaf2, Offset(c.x - half * 0.16f, c.y - half * 0.98f), Size(half * 0.32f, half * 0.9f))
          drawLine(FloorPalette.leaf3.copy(alpha = 0.5f), Offset(c.x, c.y - half * 0.95f), Offset(c.x, c.y - half * 0.2f), 1f)
        }
      }
      drawCircle(FloorPalette.leaf3, half * 0.12f, c)
    }
    "stairs" -> {
      drawRect(FloorPalette.shadowSoft, r.topLeft + Offset(1f * k, 2f * k), r.size)
      drawRect(FloorPalette.stairs, r.topLeft, r.size)
      // Tread lines run across the longer side, every 12 world units, and the outline is drawn
      // last, over them.
      val hz = r.width >= r.height
      val step = 12f * k
      if (hz) { var x = r.left + step; while (x < r.right) { drawLine(FloorPalette.stairsLine, Offset(x, r.top), Offset(x, r.bottom), 1.5f); x += step } }
      else { var y = r.top + step; while (y < r.bottom) { drawLine(FloorPalette.stairsLine, Offset(r.left, y), Offset(r.right, y), 1.5f); y += step } }
      drawRect(FloorPalette.stairsLine, r.topLeft, r.size, style = Stroke(width = 1.5f))
    }
    "window" -> {
      drawRect(FloorPalette.wall, r.topLeft, r.size)                         // Rahmen (Wand-Rand)
      // The glass is inset by a quarter of the shorter side on every edge, so it takes up half of
      // the frame's thickness.
      val pad = minOf(r.width, r.height) * 0.25f
      val glass = Rect(r.left + pad, r.top + pad, r.right - pad, r.bottom - pad)
      drawRect(FloorPalette.window, glass.topLeft, glass.size)
      val hz = r.width >= r.height                                  // Sprossen quer zur langen Seite
      val step = 30f * k
      if (hz) { var x = glass.left + step; while (x < glass.right) { drawLine(FloorPalette.windowLine, Offset(x, glass.top), Offset(x, glass.bottom), 1.5f); x += step } }
      else { var y = glass.top + step; while (y < glass.bottom) { drawLine(FloorPalette.windowLine, Offset(glass.left, y), Offset(glass.right, y), 1.5f); y += step } }
    }
    "bar" -> {
      val cr = CornerRadius(10f * k)
      // Two shadow layers, 4k and 8k lower, then the gradient top and a thin highlight strip.
      drawRoundRect(FloorPalette.shadow, r.topLeft + Offset(0f, 4f * k), r.size, cr)
      drawRoundRect(FloorPalette.shadowSoft, r.topLeft + Offset(0f, 8f * k), r.size, cr)
      drawRoundRect(Brush.verticalGradient(listOf(FloorPalette.barTop, FloorPalette.barBottom), r.top, r.bottom), r.topLeft, r.size, cr)
      drawRoundRect(FloorPalette.barEdge, Offset(r.left + 2f * k, r.top + 1.5f * k), Size(r.width - 4f * k, 1.5f * k), cr)
      // Joint lines every 18 units appear only from k 0.3.
      if (k >= 0.3f) {                                              // Fugenlinien (quer)
        val plank = 18f * k; var x = r.left + plank
        while (x < r.right) { drawLine(Color(0x22000000), Offset(x, r.top + 3f * k), Offset(x, r.bottom - 3f * k), 1f); x += plank }
      }
    }
    "door" -> {
      // The longer side gives the door width len. The leaf is a thick line from the hinge, and a
      // dashed 90° arc of radius len shows the swing. Compose measures angles clockwise from 3
      // o'clock, so 270° with a sweep of 90° runs from straight up to the right.
      val hz = r.width >= r.height
      val len = if (hz) r.width else r.height
      val dash = PathEffect.dashPathEffect(floatArrayOf(5f * k, 4f * k))
      drawRect(FloorPalette.soft.copy(alpha = 0.6f), r.topLeft, r.size)
      if (hz) {
        val hinge = Offset(r.left, r.bottom)
        drawLine(FloorPalette.wall, hinge, Offset(r.left, r.bottom - len), 3f * k, StrokeCap.Round)
        drawArc(FloorPalette.wall.copy(alpha = 0.7f), 270f, 90f, false, Offset(hinge.x - len, hinge.y - len), Size(len * 2f, len * 2f),
                style = Stroke(width = 1.5f, pathEffect = dash))
      } else {
        // In the vertical layout the hinge is at the top-left, the leaf points right, and the arc
        // sweeps from right to straight down.
        val hinge = Offset(r.left, r.top)
        drawLine(FloorPalette.wall, hinge, Offset(r.left + len, r.top), 3f * k, StrokeCap.Round)
        drawArc(FloorPalette.wall.copy(alpha = 0.7f), 0f, 90f, false, Offset(hinge.x - len, hinge.y - len), Size(len * 2f, len * 2f),
                style = Stroke(width = 1.5f, pathEffect = dash))
      }
    }
    "wall" -> {
      val sh = 2f * k
      // Shadow, wall body, then a light strip along the top that is at most 2k high.
      drawRect(FloorPalette.shadow, r.topLeft + Offset(sh, 3f * k), r.size)
      drawRect(FloorPalette.wall, r.topLeft, r.size)
      drawRect(FloorPalette.wallLight, r.topLeft, Size(r.width, minOf(r.height, sh)))
    }
    "floor" -> {
      val cr = CornerRadius(12f * k)
      // The floor area is clipped to a rounded rect, and drawFloor fills r with the shape's style,
      // or carpet when none is given.
      val clip = Path().apply { addRoundRect(RoundRect(r, cr)) }
      clipPath(clip) {
        drawFloor(s.style ?: "carpet", k, r)
      }
      drawRoundRect(FloorPalette.shadowSoft, r.topLeft, r.size, cr, style = Stroke(width = 2f))
    }
    "pillar" -> {
      val c = r.center; val half = minOf(r.width, r.height) / 2f
      drawCircle(FloorPalette.shadow, half, c + Offset(2f * k, 4f * k))
      // The gradient centre is moved up-left of the pillar centre, so the top-left looks lit.
      drawCircle(Brush.radialGradient(listOf(FloorPalette.wallLight, FloorPalette.wall), center = c - Offset(0.3f * half, 0.3f * half), radius = half * 1.3f), half, c)
    }
    "circle" -> {
      val half = minOf(r.width, r.height) / 2f
      drawCircle(FloorPalette.shadowSoft, half, r.center + Offset(0f, 2f * k))
      drawCircle(custom ?: FloorPalette.soft, half, r.center)
    }
    "espresso" -> {
      // Gehäuse auf 78 % der Höhe, darunter eine Ablage.
      val w = r.width; val h = r.height * 0.78f
      // The shorter side scales the outlets and corner radii, so they stay round on stretched
      // rects.
      val unit = minOf(r.width, r.height)
      val ct = r.top + h * 0.55f                            // Mittelachse der Auslässe
      val sr = unit * 0.13f                                 // Radius der Auslässe
      val lr = unit * 0.12f                                 // Eckradius des Gehäuses
      // Schatten + Gehäuse
      drawRoundRect(FloorPalette.shadow, r.topLeft + Offset(0f, 3f * k), Size(w, h), CornerRadius(lr))
      drawRoundRect(Brush.verticalGradient(listOf(Color(0xFF9EA3A8), Color(0xFF6F7479), Color(0xFF4B4F54)), r.top, r.top + h),
                    r.topLeft, Size(w, h), CornerRadius(lr))
      // dunkle Fläche oben
      drawRoundRect(Color(0xD92B2D30), Offset(r.left + w * 0.08f, r.top + h * 0.08f), Size(w * 0.84f, h * 0.30f), CornerRadius(4f * k))
      for (fx in listOf(0.30f, 0.70f)) {                    // zwei runde Auslässe
        val cx = r.left + fx * w
        drawCircle(Color(0xFFD9DCDF), sr, Offset(cx, ct)); drawCircle(Color(0xFF8D9297), sr, Offset(cx, ct), style = Stroke(width = 1.2f))
        drawCircle(Color(0xFF4A4D50), sr * 0.4f, Offset(cx, ct))
        // The handle runs from just below the outlet to near the bottom of r, and is at least 2 px
        // long.
        drawRoundRect(Color(0xFF1F1F1F), Offset(cx - sr * 0.22f, ct + sr * 0.6f), Size(sr * 0.44f, maxOf(2f, r.bottom - ct - sr * 0.8f)), CornerRadius(sr * 0.2f)) // Griff nach unten
      }
      // Ablage am unteren Rand
      val by = r.top + (r.bottom - r.top) * 0.8f; val blen = (r.bottom - r.top) * 0.2f
      // The tray starts at 80 % of the full height and takes up the last 20 %.
      drawRoundRect(Color(0xFF8F949A), Offset(r.left + w * 0.1f, by), Size(w * 0.8f, blen), CornerRadius(3f * k))
      // seitliche Lanze + zwei Leuchtpunkte
      drawLine(Color(0xFFC9CCD0), Offset(r.left + w * 0.92f, r.top + h * 0.45f), Offset(r.left + w * 1.04f, r.top + h * 0.95f), 2.4f * k, StrokeCap.Round)
      drawCircle(Color(0xFFE0862B), 2.2f * k, Offset(r.left + w * 0.18f, r.top + h * 0.22f))
      drawCircle(Color(0xFF9FD0A3), 2.2f * k, Offset(r.left + w * 0.26f, r.top + h * 0.22f))
    }
    else -> {
      // Other kinds, and a kind that is null, fall back to a rounded rect with a soft shadow.
      val cr = CornerRadius(12f * k)
      drawRoundRect(FloorPalette.shadowSoft, r.topLeft + Offset(0f, 2f * k), r.size, cr)
      drawRoundRect(custom ?: FloorPalette.soft, r.topLeft, r.size, cr)
    }
  }
}

/** Stuhlplätze um einen Tisch. Je Seite wird die Stuhltiefe auf den freien Platz bis zu
 *  [others] begrenzt; Seiten ohne genug Platz oder nicht in [sides] bleiben leer. Reicht
 *  der Platz nicht für alle [seats], folgt ein zweiter Versuch mit 75 % Stuhlgröße. */
fun chairSpots(round: Boolean, seats: Int, r: Rect, chairSize: Float, gap: Float, k: Float,
               others: List<Rect> = emptyList(), rot: Boolean = false, sides: Int = 0xF): List<ChairSpot> {
  val out = ArrayList<ChairSpot>()
  // The seat count is clamped to 0–40, and zero gives an empty list.
  val n = seats.coerceIn(0, 40)
  if (n == 0) return out
  if (round) {
    // Round tables get their chairs on a circle of radius table half + gap + chair half. The
    // angles start at −90° (top) and are evenly spaced, and a chair's rotation is deg + 90, so 4
    // seats get 0°, 90°, 180° and 270°.
    val rad = minOf(r.width, r.height) / 2f + gap + chairSize / 2f
    val c = r.center
    for (i in 0 until n) {
      val deg = -90.0 + 360.0 * i / n
      val theta = PI * deg / 180.0
      out += ChairSpot(Offset(c.x + (rad * cos(theta)).toFloat(), c.y + (rad * sin(theta)).toFloat()), (deg + 90).toFloat(), chairSize, chairSize)
    }
    return out
  }
  // margin is the smallest chair depth used when placing chairs.
  val margin = 6f * k
  var cs = chairSize
  var perSide = IntArray(4)
  var depthS = FloatArray(4)
  // There are two passes. If all seats fit at chairSize the loop stops; otherwise the second pass
  // runs at 75 % size, and seats that still do not fit are left out.
  repeat(2) { pass ->
    perSide = IntArray(4); depthS = FloatArray(4)
    val cap = IntArray(4)
    for (s in 0..3) {
      val tallSide = s < 2
      // Sides 0 and 1 (top, bottom) run along the width, and sides 2 and 3 (left, right) along the
      // height.
      val length = if (tallSide) r.width else r.height
      // room widens the overlap span by the chair size. Subtracting gap and 2k leaves the depth a
      // chair may take before it reaches a neighbour.
      val room = room(others, r, s, cs) - gap - 2f * k       // freier Abstand zur andern Fläche
      val d = minOf(cs, room)
      depthS[s] = d
      // A side is usable only with at least 8k of room and its bit set in sides: bit 0 top, 1
      // bottom, 2 left, 3 right.
      val ok = !(room < 8f * k) && (sides and (1 shl s)) != 0
      // Capacity is one chair per 1.3 chair widths and at least one. For example, width 160 and cs
      // 32 give floor(3.85) = 3.
      cap[s] = if (!ok) 0 else maxOf(1, kotlin.math.floor(length / (1.3f * cs)).toInt())
    }
    val wide = r.width >= r.height          // Stühle an den lang-seitigen Rändern zuerst (oben/unten)
    // Long sides are filled first. rot flips this: with a wide table and rot set, left and right
    // come first.
    val order = if (wide != rot) intArrayOf(0, 1, 2, 3) else intArrayOf(2, 3, 0, 1)
    var rem = n
    // Round-robin: each round gives one chair to every side that still has capacity, until every
    // seat is placed or no side can take more.
    outer@ while (rem > 0) {
      var any = false
      for (s in order) {                    // reihum je Seite einen Stuhl verteilen
        if (perSide[s] >= cap[s]) continue
        perSide[s]++; rem--; any = true
        if (rem == 0) break
      }
      if (!any) break@outer
    }
    // return@repeat only ends the current pass. The size shrinks only after a failed first pass,
    // and cs keeps the smaller value for placement.
    if (rem == 0 || pass == 1) return@repeat
    cs *= 0.75f                                               // nicht genug Platz → Stühle kleiner
  }
  // The depth is at least margin, even where room was smaller.
  val sd = FloatArray(4) { maxOf(margin, depthS[it]) }
  // Chairs sit gap + depth/2 outside each edge, spaced evenly by along. The angles 0, 180, 270 and
  // 90 turn each chair's local top, where drawChair puts the backrest, away from the table.
  for (px in along(perSide[0], r.left, r.width))   out += ChairSpot(Offset(px, r.top - gap - sd[0] / 2f), 0f,   cs, sd[0])
  for (px in along(perSide[1], r.left, r.width))   out += ChairSpot(Offset(px, r.bottom + gap + sd[1] / 2f), 180f, cs, sd[1])
  for (py in along(perSide[2], r.top, r.height)) out += ChairSpot(Offset(r.left - gap - sd[2] / 2f, py), 270f, cs, sd[2])
  for (py in along(perSide[3], r.top, r.height)) out += ChairSpot(Offset(r.right + gap + sd[3] / 2f, py),  90f, cs, sd[3])
  return out
}

/** Freier Platz auf dieser Seite bis zum nächsten Objekt; [margin] erweitert den seitlichen Überlappungsbereich. */
private fun room(others: List<Rect>, rect: Rect, side: Int, margin: Float): Float {
  // With no object on that side, the free room stays 1e9, which means unlimited.
  var free = 1e9f
  for (o in others) when (side) {
    // An object counts for the top side if its x-span overlaps the widened table span and it lies
    // entirely above the table, with a 0.5 px tolerance. Such an object can be the table itself
    // only if its height is 0.5 px or less. The smallest distance wins.
    0 -> if (o.right > rect.left - margin && o.left < rect.right + margin && o.bottom <= rect.top + 0.5f) free = minOf(free, rect.top - o.bottom)
    1 -> if (o.right > rect.left - margin && o.left < rect.right + margin && o.top >= rect.bottom - 0.5f) free = minOf(free, o.top - rect.bottom)
    2 -> if (o.bottom > rect.top - margin && o.top < rect.bottom + margin && o.right <= rect.left + 0.5f) free = minOf(free, rect.left - o.right)
    else -> if (o.bottom > rect.top - margin && o.top < rect.bottom + margin && o.left >= rect.right - 0.5f) free = minOf(free, o.left - rect.right)
  }
  return free
}

/** [count] gleichverteilte Positionen auf einer Seitenkante der Länge [len] ab [start]. */
private fun along(count: Int, start: Float, len: Float): List<Float> =
  (1..count).map { start + len * it / (count + 1) }

/** Zeichnet einen Stuhl (Sitzfläche mit Rückenlehne, gedreht) an [ch.c]. */
fun DrawScope.drawChair(ch: ChairSpot, k: Float) {
  // Everything is drawn unrotated around ch.c with w across and d deep, then turned by the chair
  // angle.
  rotate(ch.angle, ch.c) {                               // lokales Koordinatensystem des Stuhls
    val w = ch.w; val d = ch.d
    val left = ch.c.x - w / 2f; val top = ch.c.y - d / 2f
    val cr = CornerRadius(minOf(w, d) * 0.22f)
    drawRoundRect(FloorPalette.shadow, Offset(left, top) + Offset(0f, 2f * k), Size(w, d), cr)   // Sitzfläche + Schatten
    drawRoundRect(FloorPalette.chair, Offset(left, top), Size(w, d), cr)
    drawRoundRect(FloorPalette.chairLine, Offset(left, top), Size(w, d), cr, style = Stroke(width = maxOf(1f, 1.2f * k)))
    // The backrest lies along the local top edge; its height is the smaller of 28 % of the depth
    // and 22 % of the width.
    val bh = minOf(d * 0.28f, w * 0.22f)                  // Rückenlehne
    drawRoundRect(FloorPalette.chairBack, Offset(left + w * 0.1f, top), Size(w * 0.8f, bh), CornerRadius(minOf(w, d) * 0.18f))
    drawRoundRect(FloorPalette.chairLine, Offset(left + w * 0.1f, top), Size(w * 0.8f, bh), CornerRadius(minOf(w, d) * 0.18f), style = Stroke(width = 1f))
  }
}

/** Tischplatte: rund oder mit weichen Ecken; bei [busy] in [accent] gefärbt. */
fun DrawScope.drawPlate(r: Rect, round: Boolean, busy: Boolean, k: Float, accent: Color) {
  // A busy table uses accent tints for the gradient and the edge; otherwise the palette's plate
  // colours.
  val top = if (busy) accent.copy(alpha = 0.95f) else FloorPalette.plateTop
  val bottom = if (busy) accent else FloorPalette.plateBottom
  val edge = if (busy) accent.copy(alpha = 0.6f) else FloorPalette.plateEdge
  val fill = Brush.verticalGradient(listOf(top, bottom), r.top, r.bottom)
  if (round) {
    val half = minOf(r.width, r.height) / 2f
    val c = r.center
    // Two shadows, at 4k and at 7k with 4 % more radius, lie under the top.
    drawCircle(FloorPalette.shadow, half, c + Offset(0f, 4f * k)); drawCircle(FloorPalette.shadowSoft, half * 1.04f, c + Offset(0f, 7f * k))
    drawCircle(fill, half, c)
    drawCircle(edge, half, c, style = Stroke(width = maxOf(1f, 1.5f * k)))
    // The inner highlight ring appears only from k 0.4.
    if (k >= 0.4f) drawCircle(Color(0x18FFFFFF), half * 0.72f, c, style = Stroke(width = 1f))
  } else {
    val cr = CornerRadius(minOf(r.width, r.height) * 0.1f)   // weiche Ecken
    drawRoundRect(FloorPalette.shadow, r.topLeft + Offset(0f, 4f * k), r.size, cr)
    drawRoundRect(FloorPalette.shadowSoft, r.topLeft + Offset(0f, 7f * k), r.size, cr)
    drawRoundRect(fill, r.topLeft, r.size, cr)
    drawRoundRect(edge, Offset(r.left + 2f * k, r.top + 1.5f * k), Size(r.width - 4f * k, 1.5f * k), cr)   // Glanz oben
    if (k >= 0.4f) {                                          // zwei Teilungslinien
      // Dividing lines at 33 % and 66 % of the width, again only from k 0.4.
      var x = r.left + r.width * 0.33f
      for (i in 1..2) {
        drawLine(Color(0x14000000), Offset(x, r.top + 3f * k), Offset(x, r.bottom - 3f * k), 1f)
        x += r.width * 0.33f
      }
    }
  }
}

/**
 * Saalplan des Raums [room]: Boden, Einrichtung, Tische mit Stühlen (belegt = offene Rechnung, in
 * der Akzentfarbe) und ihre Namen. Anfangs passt der Raum ganz hinein; zwei Finger zoomen (bis 4),
 * Doppeltippen setzt zurück, vergrößert wird geblättert. Tippen auf einen Tisch öffnet ihn, langes
 * Drücken ruft [menu] (das Aktionsblatt).
 */
@Composable
fun TableMap(store: AppStore, room: String, menu: (String) -> Unit) {
  val tl = TL
  val density = LocalDensity.current
  // Filtering runs on every recomposition, so store changes show up right away.
  val tables = store.tables.filter { it.room == room }
  val shapes = store.shapes.filter { it.room == room }
  // Ausdehnung des Raums in Welt-Einheiten, mit 40 Rand für die Stühle
  val worldW = ((tables.map { it.x + it.w } + shapes.map { it.x + it.w }).maxOrNull() ?: 0) + 40f
  val worldH = ((tables.map { it.y + it.h } + shapes.map { it.y + it.h }).maxOrNull() ?: 0) + 40f
  // Ohne Angabe liegt Holz (der Standard von drawFloor)
  val style = store.floors[room] ?: "wood"
  // The texture is cached per style and density. When make returns null, the Canvas calls
  // drawFloor on every frame instead.
  val texture = remember(style, density) { FloorTexture.make(style, density) }
  BoxWithConstraints(Modifier.fillMaxSize()) {
    val vw = constraints.maxWidth.toFloat(); val vh = constraints.maxHeight.toFloat()
    // fit is the scale at which the whole world fits the viewport on both axes.
    val fit = minOf(vw / worldW, vh / worldH)
    // zoom = Maßstab Welt → Pixel; 0 = eingepasst
    var zoom by remember(room) { mutableFloatStateOf(0f) }
    val k = maxOf(zoom, fit)
    // The handlers are created once, so they read fit through this state object, which SideEffect
    // refreshes after every composition.
    val minZoom = remember { mutableFloatStateOf(fit) }
    SideEffect { minZoom.floatValue = fit }
    // Wrapping in rememberUpdatedState gives the remembered handlers the current setter and scale
    // instead of the first ones.
    val setZoom = rememberUpdatedState<(Float) -> Unit> { z -> zoom = z }
    val curZoom = rememberUpdatedState(k)
    val zoomHandler = remember { TableMapZoomHandler(setZoom, curZoom, minZoom) }
    val tapHandler = remember { TableMapTapHandler(setZoom, minZoom) }
    // The content is at least as large as the viewport and grows with k, which gives the scroll
    // modifiers their range.
    val px = with(density) { Modifier.size(maxOf(vw, worldW * k).toDp(), maxOf(vh, worldH * k).toDp()) }
    // The zoom detector sits before the scroll modifiers, so it sees pointer events in viewport
    // coordinates.
    Box(Modifier.fillMaxSize().pointerInput(Unit, zoomHandler).horizontalScroll(rememberScrollState()).verticalScroll(rememberScrollState())) {
      // Keying on tables and k restarts the detector whenever geometry changes, so tableAt always
      // uses the current rects.
      Box(px.pointerInput(Unit, tapHandler).pointerInput(tables, k) {
        // Tippen öffnet, langes Drücken ruft das Menü; nichts wird verbraucht, damit der
        // Doppeltipp (tapHandler) und das Blättern weiter alles sehen.
        awaitEachGesture {
          val down = awaitFirstDown()
          var long = true
          // long stays true only if the timeout ends the wait. up != null is a tap; null with long
          // false is a cancel, which does nothing; null with long true opens the menu while the
          // finger is still down.
          val up = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) { waitForUpOrCancellation().also { long = false } }
          // The down position is in content coordinates, the same space the Canvas draws in; a
          // touch off any table ends the gesture.
          val t = tableAt(tables, down.position, k) ?: return@awaitEachGesture
          if (up != null) store.openTable(t.name) else if (long) menu(t.name)
        }
      }) {
        Canvas(Modifier.matchParentSize()) {
          if (texture != null) texture.draw(this, k) else drawFloor(style, k)
          for (s in shapes) {
            val r = Rect(s.x * k, s.y * k, (s.x + s.w) * k, (s.y + s.h) * k)
            // Each shape is turned by its angle in degrees around its own centre.
            rotate((s.angle ?: 0).toFloat(), r.center) { drawShape(s, r, k) }
          }
          // Stühle enden an Einrichtung (außer Bodenflächen) und anderen Tischen
          val others = shapes.filter { it.kind != "floor" }.map { Rect(it.x * k, it.y * k, (it.x + it.w) * k, (it.y + it.h) * k) } +
            tables.map { tableRect(it, k) }
          for (t in tables) {
            val r = tableRect(t, k)
            val round = t.shape == "round"
            // A table counts as busy with an open bill or a locally stored offline entry.
            val busy = store.open[t.name] != null || store.offlineLocal.containsKey(t.name)
            rotate((t.angle ?: 0).toFloat(), r.center) {
              // Chairs are 32 units with a 4-unit gap. They are drawn inside the table's rotation,
              // so they turn with it; a chair_rot that is not a multiple of 180 flips the side
              // order.
              chairSpots(round, t.seats, r, 32f * k, 4f * k, k, others, (t.chair_rot ?: 0) % 180 != 0, t.chair_sides ?: 0xF)
                .forEach { drawChair(it, k) }
              // The plate is drawn after the chairs, so it covers their inner ends.
              drawPlate(r, round, busy, k, tl.accent)
            }
          }
        }
        // Namen aufrecht über der Mitte (auch bei gedrehten Tischen), auch die Beschriftungen der
        // Einrichtung (z. B. „Tresen“); weiß mit Schatten, lesbar auf hellem wie dunklem Grund
        val labels = shapes.filter { it.label.isNotBlank() }.map { Rect(it.x * k, it.y * k, (it.x + it.w) * k, (it.y + it.h) * k) to it.label } +
          tables.map { tableRect(it, k) to it.name }
        // Labels are composables over the Canvas, each centred in the unrotated rect. unbounded
        // wrapContentSize lets long names overflow instead of wrapping.
        for ((r, text) in labels) {
          Box(with(density) { Modifier.offset { IntOffset(r.left.roundToInt(), r.top.roundToInt()) }.size(r.width.toDp(), r.height.toDp()) },
              contentAlignment = Alignment.Center) {
            Text(text, Modifier.wrapContentSize(unbounded = true), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold,
              style = TextStyle(shadow = Shadow(Color.Black, blurRadius = 4f)))
          }
        }
      }
    }
  }
}

/** Platte des Tisches [t] auf der Leinwand bei Maßstab [k] (Welt → Pixel), ungedreht. */
fun tableRect(t: TableInfo, k: Float): Rect = Rect(t.x * k, t.y * k, (t.x + t.w) * k, (t.y + t.h) * k)

/**
 * Tisch unter dem Leinwandpunkt [p] bei Maßstab [k]: der Punkt wird um die Tischmitte zurückgedreht
 * (angle), runde Tische zählen als Kreis. Bei Überlappung gilt der zuletzt (oben) gezeichnete.
 */
fun tableAt(tables: List<TableInfo>, p: Offset, k: Float): TableInfo? = tables.lastOrNull { t ->
  val r = tableRect(t, k)
  // A negative angle undoes the table rotation. For a table at 90°, a point 10 px right of the
  // centre maps to q = (0, −10) and is tested against the unrotated half extents. lastOrNull
  // prefers the table drawn last.
  val a = -(t.angle ?: 0) * PI / 180.0
  val d = p - r.center
  val q = Offset((d.x * cos(a) - d.y * sin(a)).toFloat(), (d.x * sin(a) + d.y * cos(a)).toFloat())
  if (t.shape == "round") q.getDistance() <= minOf(r.width, r.height) / 2f
  else abs(q.x) <= r.width / 2f && abs(q.y) <= r.height / 2f
}
