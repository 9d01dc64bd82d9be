/*
 * Draws the tab chip at one list index, selected when its id matches the current tab's, tinted
 * from the tab's color string, and selecting that tab when clicked.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

class MenuTabItemContent(
    private val items: List<MenuTab>,
    private val curTab: MenuTab?,
    private val selTab: Function1<MenuTab, Unit>,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope, i: Int) {
      val t: MenuTab = items.get(i)
      val name: String = t.name
      // A null current tab means no chip is selected.
      val selected: Boolean = curTab != null && t.id == curTab.id
      val color: Color? = hexColor(t.color)
      val onColor: Color = onHexColor(t.color)
      val onClick = remember(selTab, t) { { selTab.invoke(t) } }
      TLChip(
          name,
          selected,
          tint = color,
          onTint = onColor,
          onClick = onClick)
  }
}
