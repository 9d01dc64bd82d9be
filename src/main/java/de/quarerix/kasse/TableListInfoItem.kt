package de.quarerix.kasse

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Rasterfeld für den Tisch items[index]: eine Karte; Tippen öffnet den Tisch über den Store,
 * langes Drücken öffnet das Menü für diesen Tisch. Das Raster muss items.size als Anzahl bekommen,
 * sonst wirft items[index].
 */
@Composable
fun LazyGridItemScope.TableListInfoItem(
    items: List<TableInfo>,
    menu: (TableInfo) -> Unit,
    store: AppStore,
    colors: TLColors,
    index: Int,
) {
    val item = items[index]
    // Beide Aktionen hängen an diesem Tisch (der Compiler merkt sie sich je Menü/Store-Instanz und
    // Tisch): ein wiederverwendeter Platz öffnet nie das Menü eines älteren Tisches.
    TLCard(
        Modifier.fillMaxWidth().combinedClickable(
            onLongClick = { menu(item) },
            onClick = { store.openTable(item.name) },
        ),
    ) {
        TableListInfoCardContent(item, store, colors)
    }
}

/** Karteninhalt eines Tisches: Name, dann offener Betrag oder Plätze · frei. */
@Composable
fun TableListInfoCardContent(t: TableInfo, store: AppStore, c: TLColors) {
    // Offen ist ein Tisch mit Server-Sitzung oder nur offline gebuchten Positionen.
    val busy = store.open[t.name] != null || store.offlineLocal.containsKey(t.name)
    Column(
        Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            sessionLabel(t.name), color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (busy) {
            Text(L("offen · ") + eur(store.openTotal(t.name)), color = c.cash, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        } else {
            Caption(L("{0} Plätze · frei", t.seats))
        }
    }
}
