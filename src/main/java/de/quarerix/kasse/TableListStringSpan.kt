/*
 * Turns a grid index into the span computed for the string items[index], passing the grid's span
 * scope through unchanged.
 */
package de.quarerix.kasse

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TableListStringSpan(
    private val span: (LazyGridItemSpanScope, String) -> GridItemSpan,
    private val items: List<String>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    /**
     * An index outside items throws.
     */
    public override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
