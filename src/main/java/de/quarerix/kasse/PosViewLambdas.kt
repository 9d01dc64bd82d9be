/*
 * Holds fixed composable content for the POS screen as top-level lambda values, so each slot
 * receives the same lambda object on every recomposition instead of a fresh one. The receiver type
 * of each value decides where it fits: LazyItemScope values go into lazy list items,
 * LazyGridItemScope into lazy grid items, RowScope into row-scoped slots such as Button content,
 * and plain lambdas into receiver-less slots like titles, labels or icons. Strings pass through L
 * or LL, which this code does not define.
 */
package de.quarerix.kasse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ---------- Feste Content-Lambdas der Kassenansicht (PosView). ---------- */
internal val toGoButtonContent: @Composable () -> Unit = {
    Row(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, so accessibility services skip it and the text
        // beside it carries the meaning.
        Icon(Icons.Default.ShoppingBag, null, Modifier.size(18.dp))
        // This label is not wrapped in L, unlike the other strings here, so it is shown exactly as
        // written.
        Text("To Go", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Same text as the next value; it is needed twice because lazy list items and lazy grid items use
 * different receiver types, and only the list version adds a start padding.
 */
internal val emptyTablesCaption: @Composable LazyItemScope.() -> Unit = {
    Caption(L("Noch keine Tische in diesem Raum angelegt."), Modifier.padding(start = 4.dp))
}
internal val emptyTablesGridCaption: @Composable LazyGridItemScope.() -> Unit = {
    Caption(L("Noch keine Tische in diesem Raum angelegt."))
}
internal val noOpenTableCaption: @Composable LazyItemScope.() -> Unit = {
    Caption(L("Kein offener Tisch."), Modifier.padding(start = 4.dp, top = 8.dp))
}
internal val noReceiptsTodayCaption: @Composable LazyItemScope.() -> Unit = {
    Caption(L("Noch keine Belege heute."), Modifier.padding(start = 4.dp, top = 8.dp))
}
/**
 * The escape is the Unicode minus sign, which is wider than a hyphen and visually closer in size
 * to the plus label below.
 */
internal val minusLabel: @Composable RowScope.() -> Unit = {
    Text("\u2212", fontSize = 20.sp)
}
internal val plusLabel: @Composable RowScope.() -> Unit = {
    Text("+", fontSize = 20.sp)
}
/**
 * Same icon as printIconAlt, only the Icons reference is written fully qualified; the two are
 * separate lambda objects.
 */
internal val printIcon: @Composable () -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.Print, null)
}
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(L("Abbrechen"))
}
internal val printIconAlt: @Composable () -> Unit = {
    Icon(Icons.Default.Print, null)
}
internal val noPrintJobsCaption: @Composable LazyItemScope.() -> Unit = {
    Caption(L("Noch keine Druckauftr\u00e4ge."))
}
internal val connectWifiTitle: @Composable () -> Unit = {
    Text(L("WLAN verbinden"))
}
internal val wifiNameLabel: @Composable () -> Unit = {
    Text(L("WLAN-Name"))
}
internal val passwordLabel: @Composable () -> Unit = {
    Text(L("Passwort"))
}
internal val connectLabel: @Composable RowScope.() -> Unit = {
    Text(L("Verbinden"))
}
internal val disconnectWarning: @Composable () -> Unit = {
    Text(
        L("Die Kasse muss danach mit den Betriebs-Zugangsdaten neu eingerichtet werden.")
    )
}
internal val disconnectQuestion: @Composable () -> Unit = {
    Text(L("Gerät vom Betrieb trennen?"))
}
/**
 * The Box sets no background, so the white text is only readable on a dark surface provided by the
 * caller.
 */
internal val adminTestBox: @Composable () -> Unit = {
    Box(
        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps this label on a single line; endBox below does not set it.
        Text(
            LL("Verwaltung testen", "Try the admin"),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
    }
}
internal val endBox: @Composable () -> Unit = {
    Box(
        Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            LL("Beenden", "End"),
            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
        )
    }
}
/**
 * LL is called here with a German and an English text.
 */
internal val endDemoQuestion: @Composable () -> Unit = {
    Text(LL("Demo beenden?", "End demo?"))
}
internal val endDemoInfo: @Composable () -> Unit = {
    Text(
        LL(
            "Danach kannst du dich mit dem Betriebs-Zugang deines Betriebs anmelden.",
            "You can then sign in with your business login.",
        )
    )
}
internal val keepTestingLabel: @Composable RowScope.() -> Unit = {
    Text(LL("Weiter testen", "Keep testing"))
}
internal val endLabel: @Composable RowScope.() -> Unit = {
    Text(LL("Beenden", "End"))
}
internal val openSectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(LL("Offen", "Open"))
}
internal val noOpenCallsCaption: @Composable () -> Unit = {
    Caption(L("Keine offenen Rufe."))
}
/**
 * Wraps the plain caption lambda so it can be placed as a lazy list item; the caption itself needs
 * no item scope.
 */
internal val noOpenCallsGroup: @Composable LazyItemScope.() -> Unit = {
    GroupRow(0, 1) { noOpenCallsCaption() }
}
internal val doneTodaySectionHeader: @Composable LazyItemScope.() -> Unit = {
    SectionHeader(L("Heute erledigt"))
}
internal val nothingDoneCaption: @Composable () -> Unit = {
    Caption(L("Noch nichts erledigt."))
}
/**
 * Same pattern as noOpenCallsGroup, for the list of calls completed today.
 */
internal val nothingDoneGroup: @Composable LazyItemScope.() -> Unit = {
    GroupRow(0, 1) { nothingDoneCaption() }
}
/**
 * The fully qualified Icons reference resolves to the same object as the imported Icons.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.Search, null)
}
internal val refreshIcon: @Composable () -> Unit = {
    Icon(androidx.compose.material.icons.Icons.Default.Refresh, null)
}
