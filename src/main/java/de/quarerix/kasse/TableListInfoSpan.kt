/*
 * Turns a grid index into the span computed for items[index], passing the grid's span scope
 * through unchanged.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TableListInfoSpan(
    private val span: (LazyGridItemSpanScope, TableInfo) -> GridItemSpan,
    private val items: List<TableInfo>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index at or past items.size throws.
     */
    public override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
