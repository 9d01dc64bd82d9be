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
 * Grid item body for a list of strings, built in the same way as the table variant: tap goes to
 * the store, long press to the menu.
 */
class TableListStringItem(
    private val items: List<String>,
    private val menu: (String) -> Unit,
    private val store: AppStore,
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
        // When bits 1-2 of changed are 0, the scope's state is asked for and recorded as changed
        // (4) or unchanged (2).
        if (changed and 6 == 0) {
            dirty = changed or if (composer.changed(scope)) 4 else 2
        }
        // Bits 4-5 hold the index state in the same way, as 32 or 16.
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skipping happens only when scope and index are both unchanged and the composer permits
        // it.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
            }
            // Index must lie within items, or this throws.
            val item = items[index]
            composer.startReplaceGroup(-925168845)
            sourceInformation(composer, "CN(k)*376@39178L11,376@39191L22,376@39215L59,376@39115L159:PosView.kt#3skbpt")
            val cardModifier = Modifier.fillMaxWidth()
            sourceInformationMarkerStart(composer, 385799708, "CC(remember):PosView.kt#9igjgp")
            // A new long-click action is built when the menu callback or the string changes, so
            // the menu always gets the string now shown.
            val menuChanged = composer.changed(menu) or
                composer.changed(item)
            var longClickValue =
                composer.rememberedValue()
            if (menuChanged || longClickValue === Composer.Empty) {
                longClickValue = TableListStringMenuAction(menu, item)
                composer.updateRememberedValue(longClickValue)
            }
            val onLongClick = longClickValue as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                385800135,
                "CC(remember):PosView.kt#9igjgp",
            )
            // The click action is kept until the store instance or the string changes.
            val storeChanged = composer.changedInstance(store) or
                composer.changed(item)
            var clickValue =
                composer.rememberedValue()
            if (storeChanged || clickValue === Composer.Empty) {
                clickValue = TableListStringStoreAction(store, item)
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
                rememberComposableLambda(-1517137032, true, TableListStringCardContent(store, item), composer, 54),
                composer,
                384,
                2,
            )
            // Closes the group opened by startReplaceGroup; the two must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
