package de.quarerix.kasse

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/** Item-Inhalt einer Split-Zeile für items(): zeichnet SplitRow und meldet Taps mit dem Index. */
internal class SplitItemContent(
    private val items: List<OpenItem>,
    private val icon: ImageVector,
    private val tap: (Int) -> Unit,
) {
    /**
     * Compose calls this once per visible row; the tap lambda captures only the index, so the
     * caller resolves the item itself and items must still hold index i.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) { val it = items[i]; SplitRow(it, icon, SplitTapAction(tap, i)) }
}
