/*
 * Draws one open-table chip per list index, labelled with the table's short title and its open
 * total formatted as euros.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class TablesViewItemContent(private val items: List<String>, private val store: AppStore) { @Composable operator fun invoke(scope: LazyItemScope, i: Int) {
              val s = items[i]
              val total = store.openTotal(s)
              // The click action is remembered per store and table, so recomposition reuses one
              // action instance instead of building a new one.
              TLChip("${shortTitle(s)} · ${eur(total)}", on = false, tint = TL.accent, onClick = remember(store, s) { TablesViewOpenTableAction(store, s) }) } }
