package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

class MenuTabItemContent(
    private val items: List<MenuTab>,
    private val curTab: MenuTab?,
    private val selTab: Function1<MenuTab, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * Draws one chip for items[i]. The index must be valid for items.
   */
  override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty: Int
    // If the caller left bits 1–2 unset, they are derived from composer.changed(scope): 4 means
    // changed, 2 means unchanged.
    if ((changed and 6) == 0) {
      dirty = changed or if (composer.changed(scope)) 4 else 2
    } else {
      dirty = changed
    }
    // Same for the index in bits 0x10/0x20. Example: changed = 0, same scope, new index gives
    // dirty = 2 or 32 = 34.
    if ((changed and 0x30) == 0) {
      dirty = dirty or if (composer.changed(i)) 32 else 16
    }
    // The body is skipped only when dirty and 0x93 equals 146. For 34 the masked value is 2, so
    // the chip is redrawn.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val t: MenuTab = items.get(i)
      composer.startReplaceGroup(-402320017)
      sourceInformation(composer, "CN(t)*164@17544L16,164@17448L112:OrderView.kt#3skbpt")
      val name: String = t.name
      // With no current tab, no chip is marked selected. Tabs are matched by id, not by instance.
      val selected: Boolean = curTab != null && t.id == curTab.id
      // The fill may be null; the text color is always derived from the same value.
      val color: Color? = hexColor(t.color)
      val onColor: Color = onHexColor(t.color)
      sourceInformationMarkerStart(
          composer, 1233950900, "CC(remember):OrderView.kt#9igjgp")
      // The click lambda is rebuilt when selTab or the tab instance changes, so a click never
      // reports a stale tab.
      val invalid: Boolean = composer.changed(selTab) or composer.changedInstance(t)
      var rememberedValue: Any? = composer.rememberedValue()
      if (invalid || rememberedValue === Composer.Empty) {
        rememberedValue = { selTab.invoke(t) }
        composer.updateRememberedValue(rememberedValue)
      }
      val onClick = rememberedValue as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      TLChip(
          name,
          selected,
          false,
          null,
          0.0f,
          false,
          color,
          onColor,
          onClick,
          composer,
          0,
          60)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
