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
 * Rasterfeld für die offene Rechnung items[index] (ein Sitzungsname ohne Tisch im Plan), gebaut wie
 * die Tisch-Variante: Tippen öffnet sie über den Store, langes Drücken das Menü. Das Raster muss
 * items.size als Anzahl bekommen.
 */
@Composable
fun LazyGridItemScope.TableListStringItem(
    items: List<String>,
    menu: (String) -> Unit,
    store: AppStore,
    index: Int,
) {
    val item = items[index]
    // Die Aktionen hängen am gezeigten Namen; das Menü bekommt immer den Namen, der gerade dasteht.
    TLCard(
        Modifier.fillMaxWidth().combinedClickable(
            onLongClick = { menu(item) },
            onClick = { store.openTable(item) },
        ),
    ) {
        TableListStringCardContent(store, item)
    }
}

/** Karteninhalt einer offenen Rechnung: Bezeichnung und offener Betrag (mit Offline-Positionen). */
@Composable
fun TableListStringCardContent(store: AppStore, k: String) {
    val c = TL
    Column(
        Modifier.fillMaxWidth().heightIn(min = 84.dp).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            sessionLabel(k), color = c.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        Text(L("offen · ") + eur(store.openTotal(k)), color = c.cash, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
