/*
 * Draws the category pill at one lazy-list index as a 36 dp high, circle-shaped, clickable
 * surface. A pill counts as selected when its id equals the current category's id. Being selected
 * switches the background to the soft color and is passed to MenuCatChipContent for the text
 * style. Clicking hands that category to selCat.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MenuCatItemContent(
    private val items: List<MenuCat>,
    private val curCat: MenuCat?,
    private val c: TLColors,
    private val selCat: Function1<MenuCat, Unit>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
    var selected = false
      val cat: MenuCat = items.get(i)
      // With no current category, every pill stays unselected.
      if (curCat != null && cat.id == curCat.id) {
        selected = true
      }
      val circleShape: Shape = CircleShape
      // Unselected pills get a transparent background rather than a color of their own.
      val background: Color = if (selected) c.soft else Color.Transparent
      val modifierHeight: Modifier = Modifier.height(36.dp)
      // Keyed on selCat and the category, so the same click lambda is reused across recompositions
      // until one of them changes.
      val onClick = remember(selCat, cat) { { selCat.invoke(cat) } }
      Surface(
          onClick,
          modifierHeight,
          shape = circleShape,
          color = background,
      ) { MenuCatChipContent(cat, selected, c) }
  }
}

/** Inhalt einer Kategorie-Pille: der Name, gewählt fett und in der Akzentfarbe. */
@Composable
fun MenuCatChipContent(cat: MenuCat, selected: Boolean, c: TLColors) {
    Box(Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(cat.name, fontSize = 15.sp, maxLines = 1, color = if (selected) c.highlight else c.secondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
