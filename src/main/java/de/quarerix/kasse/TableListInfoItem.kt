package de.quarerix.kasse

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

/**
 * Grid item body for a list of TableInfo: a card per entry, tapped to act through the store and
 * long-pressed to open the menu for that entry.
 */
class TableListInfoItem(
    private val items: List<TableInfo>,
    private val menu: (TableInfo) -> Unit,
    private val store: AppStore,
    private val colors: TLColors,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    @Override
    public override operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty: Int = changed
        sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
        // Bits 1-2 of changed report whether the scope is known; when they are 0, ask the composer
        // and mark it changed (4) or unchanged (2).
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Bits 4-5 do the same for index, giving 32 for changed and 16 for unchanged.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when both arguments are known to be unchanged (masked value
        // 146) and the composer allows skipping.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // Throws if index is outside items; the grid must be given items.size as its count.
            val item = items[index]
            composer.startReplaceGroup(-2066390318)
            sourceInformation(composer, "CN(t)*378@39517L16,378@39535L27,378@39564L48,378@39454L158:PosView.kt#3skbpt")
            val cardModifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(composer, 1318817443, "CC(remember):PosView.kt#9igjgp")
            // The long-click action is rebuilt when either the menu callback or the item changes,
            // so a reused slot never opens the menu for an older table.
            val menuChanged = composer.changed(menu) or
                composer.changed(item)
            var longClickValue =
                composer.rememberedValue()
            if (menuChanged || longClickValue === Composer.Empty) {
                longClickValue = TableListMenuInfoAction(menu, item)
                composer.updateRememberedValue(longClickValue)
            }
            val onLongClick = longClickValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                1318818030,
                "CC(remember):PosView.kt#9igjgp",
            )
            // The store is compared by instance, not by equals, before the remembered click action
            // is reused.
            val storeChanged = composer.changedInstance(store) or
                composer.changed(item)
            var clickValue =
                composer.rememberedValue()
            if (storeChanged || clickValue === Composer.Empty) {
                clickValue = TableListStoreInfoAction(store, item)
                composer.updateRememberedValue(clickValue)
            }
            val onClick = clickValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            TLCard(
                cardModifier.combinedClickable(
                    onLongClick = onLongClick,
                    onClick = onClick,
                ),
                0f,
                rememberComposableLambda(-1200549620, true, TableListInfoCardContent(item, store, colors), composer, 54),
                composer,
                384,
                2,
            )
            // Must pair with startReplaceGroup above, or the composer's group stack is left
            // unbalanced.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
