package de.quarerix.kasse

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

class MenuCatItemContent(
    private val items: List<MenuCat>,
    private val curCat: MenuCat?,
    private val c: TLColors,
    private val selCat: Function1<MenuCat, Unit>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * Draws one category pill for items[i]. The index must be valid for items.
   */
  override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty: Int
    // Bits 1–2 come from composer.changed(scope) unless the caller already set them: 4 means
    // changed, 2 means unchanged.
    if ((changed and 6) == 0) {
      dirty = changed or if (composer.changed(scope)) 4 else 2
    } else {
      dirty = changed
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or if (composer.changed(i)) 32 else 16
    }
    // Declared before the skip check and set only inside it. On a skipped pass it stays false but
    // is never read.
    var selected = false
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(
            802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val cat: MenuCat = items.get(i)
      composer.startReplaceGroup(2124459808)
      sourceInformation(
          composer, "CN(ct)*136@13063L17,136@13185L198,136@13045L338:OrderView.kt#3skbpt")
      // Categories are matched by id, so a fresh instance with the same id still counts as
      // selected. A null curCat selects none.
      if (curCat != null && cat.id == curCat.id) {
        selected = true
      }
      val circleShape: Shape = CircleShape
      // Only the selected pill gets the soft fill; all others stay transparent.
      val background: Color = if (selected) c.soft else Color.Transparent
      val modifierHeight: Modifier = Modifier.height(36.dp)
      sourceInformationMarkerStart(
          composer, 1731100132, "CC(remember):OrderView.kt#9igjgp")
      // Rebuilding the click lambda on a new selCat or category instance keeps clicks pointed at
      // the current cat.
      val invalid: Boolean = composer.changed(selCat) or composer.changedInstance(cat)
      var rememberedValue: Any? = composer.rememberedValue()
      if (invalid || rememberedValue === Composer.Empty) {
        rememberedValue = { selCat.invoke(cat) }
        composer.updateRememberedValue(rememberedValue)
      }
      val onClick = rememberedValue as Function0<Unit>
      sourceInformationMarkerEnd(composer)
      Surface(
          onClick,
          modifierHeight,
          false,
          circleShape,
          background,
          0L,
          0.0f,
          0.0f,
          null,
          null,
          rememberComposableLambda(
              -934853602,
              true,
              MenuCatChipContent(cat, selected, c),
              composer,
              54) as Function2<Composer, Int, Unit>,
          composer,
          48,
          6,
          996)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
