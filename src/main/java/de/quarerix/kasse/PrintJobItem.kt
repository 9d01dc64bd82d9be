/*
 * Renders the print job at a given index of a lazy list as one fixed-height group row, wrapping
 * that job's row content.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

class PrintJobItem(private val items: List<PrintJob>,
                   private val store: AppStore,
                   private val colors: TLColors,
                   private val scope: CoroutineScope
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val job = items[index]
        // The row count passed to GroupRow is the size of store.printJobs, not of items.
        GroupRow(
            index,
            store.printJobs.size,
            height = 46.dp
        ) {
            // A fresh PrintJobRowContent is built and invoked each time this block composes.
            PrintJobRowContent(job, colors, scope, store)()
        }
    }
}
