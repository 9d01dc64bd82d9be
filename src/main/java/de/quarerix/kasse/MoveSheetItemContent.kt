/*
 * Draws table row i as a full-width clickable card whose tap runs a remembered confirm action,
 * built from the table and its entry in store.open.
 */
package de.quarerix.kasse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/** Inhalt einer Tisch-Zeile. */
internal class MoveSheetItemContent(
    private val items: List<TableInfo>,
    private val store: AppStore,
    private val scope: CoroutineScope,
    private val close: () -> Unit,
    private val confirmTarget: MutableState<String?>,
    private val colors: TLColors,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, i: Int) {
        val t = items[i]
        val s = store.open[t.name]
        // Rebuilt only when the table, its store.open entry, scope, store or close changes, so
        // recomposition reuses the same click handler.
        val confirm = remember(s, t, scope, store, close) {
            MoveSheetConfirmAction(s, t, scope, confirmTarget, store, close)
        }
        TLCard(Modifier.fillMaxWidth().clickable(onClick = confirm)) { MoveSheetCardContent(t, colors, s)(this) }
    }
}
