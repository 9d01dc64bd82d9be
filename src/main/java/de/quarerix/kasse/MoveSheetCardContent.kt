/*
 * Draws a 12 dp padded row for one table: the bold table name, weighted to fill the free width,
 * then a caption with the session's total formatted by eur, but only when a session is given.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class MoveSheetCardContent(
    private val table: TableInfo,
    private val colors: TLColors,
    private val session: OpenSession?,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
      val modifierPadding: Modifier = Modifier.padding(12.dp)
      // Row layout with start arrangement and top alignment
      Row(modifierPadding, Arrangement.Start, Alignment.Top) {
      Text(
          L("Tisch {0}", table.name),
          Modifier.weight(1.0f),
          colors.ink,
          fontWeight = FontWeight.Bold)
      // Without a session nothing follows the name, so the name spans the whole row.
      if (session != null) {
        Caption(L("offen · ") + eur(session.total))
      }
      }
  }
}
