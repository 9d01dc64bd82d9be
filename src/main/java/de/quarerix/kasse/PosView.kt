package de.quarerix.kasse

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Kassenansicht (Phase Pos). Mit offenem Tisch kommt die Bestellansicht, sonst Demo-Leiste,
 * der Inhalt des gewählten Reiters und unten die Reiterleiste.
 */
@Composable
fun PosView(store: AppStore) {
    val tl = TL
    val table = store.currentTable
    if (table != null) {
        OrderView(store, table)
    } else {
        Column(Modifier.fillMaxSize().background(tl.panel).statusBarsPadding()) {
            if (store.isDemo) DemoBar(store, L("Demo — ohne Server"))
            LanBar(store)
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (store.tab) {
                    // Im Thekenbetrieb ist der erste Reiter die Theke selbst.
                    AppStore.Tab.Tables -> if (store.isCounterMode) OrderView(store, AppStore.COUNTER) else TablesView(store)
                    AppStore.Tab.Orders -> OrdersView(store)
                    AppStore.Tab.Calls -> CallsView(store)
                    AppStore.Tab.Scan -> ScanView(store)
                    AppStore.Tab.More -> MoreView(store)
                }
            }
            PosTabBar(store)
        }
    }
}

/** Zeile mit dem LAN-Zustand (an der Hauptkasse immer) und „Sync“, solange Buchungen in der Outbox warten. */
@Composable
private fun LanBar(store: AppStore) {
    val tl = TL
    val status = store.lanStatus
    val text = when (status) {
        AppStore.LanStatus.Hub -> L("Hauptkasse für den Offline-Abgleich — bitte eingeschaltet und die Kasse geöffnet lassen")
        AppStore.LanStatus.Active -> L("Abgleich über Hauptkasse ★ {0} aktiv", store.lan?.hub_name ?: "")
        AppStore.LanStatus.Alone -> L("Hauptkasse nicht erreichbar — dieses Gerät arbeitet allein")
        // Mit erreichbarem Server erinnert die Hauptkasse nur daran, eingeschaltet zu bleiben.
        AppStore.LanStatus.Off -> if (store.isLanHub) L("Hauptkasse · eingeschaltet lassen") else ""
    }
    if (text.isEmpty() && store.outbox.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().background(if (status == AppStore.LanStatus.Alone) tl.warn else tl.soft).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(text, Modifier.weight(1f), color = tl.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (store.outbox.isNotEmpty()) Text(L("Sync"), color = tl.highlight, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

// Reiter der Kasse mit ihren Symbolen, in der Reihenfolge der Leiste.
private val posTabs: List<Pair<AppStore.Tab, ImageVector>> = listOf(
    AppStore.Tab.Tables to Icons.Filled.TableRestaurant,
    AppStore.Tab.Orders to Icons.AutoMirrored.Filled.ReceiptLong,
    AppStore.Tab.Calls to Icons.Filled.NotificationsActive,
    AppStore.Tab.Scan to Icons.Filled.QrCodeScanner,
    AppStore.Tab.More to Icons.Filled.MoreHoriz,
)

// Beschriftung eines Reiters; „Rufe“ zeigt die Zahl offener Rufe, sobald welche da sind.
private fun tabLabel(store: AppStore, tab: AppStore.Tab): String = when (tab) {
    AppStore.Tab.Tables -> if (store.isCounterMode) L("Kiosk") else L("Tische")
    AppStore.Tab.Orders -> L("Bestellungen")
    AppStore.Tab.Calls -> if (store.calls.isNotEmpty()) L("Rufe · {0}", store.calls.size) else L("Rufe")
    AppStore.Tab.Scan -> L("Gutschein")
    AppStore.Tab.More -> L("Mehr")
}

/** Reiterleiste unten; Antippen setzt store.tab. */
@Composable
private fun PosTabBar(store: AppStore) {
    val tl = TL
    Column {
        HorizontalDivider(thickness = 0.5.dp, color = tl.line)
        NavigationBar(containerColor = tl.bar, contentColor = tl.ink, tonalElevation = 0.dp) {
            for ((tab, icon) in posTabs) {
                val label = tabLabel(store, tab)
                NavigationBarItem(
                    selected = store.tab == tab,
                    onClick = { store.tab = tab },
                    // Die Beschriftung steht darunter, das Symbol braucht keine eigene Beschreibung.
                    icon = { Icon(icon, null) },
                    label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = tl.highlight, selectedTextColor = tl.highlight,
                        indicatorColor = tl.soft,
                        unselectedIconColor = tl.secondary, unselectedTextColor = tl.secondary,
                    ),
                )
            }
        }
    }
}

/**
 * Reiter „Tische“: Raum-Chips, Chips der offenen Rechnungen, Liste/Plan, To Go und das Raster der
 * Tische des gewählten Raums. Tippen öffnet einen Tisch, langes Drücken das Aktionsblatt.
 */
@Composable
private fun TablesView(store: AppStore) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // Gewählter Raum. Ist er (noch) nicht in store.rooms, gilt der erste Raum.
    val selectedRoom = remember { mutableStateOf(store.rooms.firstOrNull() ?: "") }
    val cur = selectedRoom.value.takeIf { it in store.rooms } ?: store.rooms.firstOrNull() ?: ""
    // Tisch, dessen Aktionsblatt offen ist.
    var menuFor by remember { mutableStateOf<String?>(null) }

    // Offene Rechnungen: Server-Sitzungen und nur offline gebuchte Tische, jeder einmal.
    val openNames = (store.open.keys + store.offlineLocal.keys).distinct()
    // Ohne Räume werden alle Tische gezeigt.
    val tablesInRoom = (if (store.rooms.isEmpty()) store.tables else store.tables.filter { it.room == cur })
        .distinctBy { it.name }
    // Offene Rechnungen ohne Tisch im Plan (To Go, Abholnummern, Theke …) stehen als eigene Karten
    // vor den Tischen.
    val tableNames = store.tables.mapTo(HashSet()) { it.name }
    val names = openNames.filter { it !in tableNames }

    Column(Modifier.fillMaxSize()) {
        // Räume und Umschalter Liste/Plan
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Kein eigener Schlüssel (null: Lazy-Listen nehmen dann die Position) und ein
                // gemeinsamer Inhaltstyp; nur der Chip des gewählten Raums ist an.
                items(
                    store.rooms.size,
                    key = nullKey(TablesViewKeyFn(TablesViewNullKey, store.rooms)),
                    contentType = TablesViewContentTypeFn(TablesViewNullContentType, store.rooms),
                ) { i -> TablesViewRoomItemContent(store.rooms, cur, selectedRoom)(this, i) }
            }
            TLSegmented(
                listOf("list" to L("Liste"), "plan" to L("Plan")),
                if (store.showPlan) "plan" else "list",
                Modifier.width(180.dp),
            ) { key -> if ((key == "plan") != store.showPlan) store.togglePlan() }
        }

        // Neue Mitnahme-Bestellung und offene Rechnungen
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val toGoLabel = L("To Go · neue Mitnahme-Bestellung")
            Surface(
                onClick = { store.openTable(AppStore.TOGO) },
                modifier = Modifier.height(44.dp).semantics { contentDescription = toGoLabel },
                shape = CircleShape,
                color = tl.soft,
                contentColor = tl.highlight,
            ) {
                Box(contentAlignment = Alignment.Center) { toGoButtonContent() }
            }
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(
                    openNames.size,
                    key = nullKey(TablesViewKeyFn(TablesViewNullKey, openNames)),
                    contentType = TablesViewContentTypeFn(TablesViewNullContentType, openNames),
                ) { i -> TablesViewItemContent(openNames, store)(this, i) }
            }
        }

        if (store.showPlan) {
            TableMap(store, cur) { k -> menuFor = k }
        } else {
            LazyVerticalGrid(
                GridCells.Adaptive(150.dp),
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Schlüssel: Sitzungsname bzw. Tischname; beide Listen sind disjunkt (names enthält
                // keinen Tisch). Alle Karten teilen einen Inhaltstyp (null) und belegen eine Zelle.
                items(
                    names.size,
                    key = TableListStringKey({ k -> k }, names),
                    span = TableListStringSpan({ _, _ -> GridItemSpan(1) }, names),
                    contentType = TableListStringContentType(TableListNoContentType, names),
                ) { i -> TableListStringItem(names, { k -> menuFor = k }, store, i) }
                items(
                    tablesInRoom.size,
                    key = TableListInfoKey({ t -> t.name }, tablesInRoom),
                    span = TableListInfoSpan({ _, _ -> GridItemSpan(1) }, tablesInRoom),
                    contentType = TableListInfoContentType(TableListNoContentType, tablesInRoom),
                ) { i -> TableListInfoItem(tablesInRoom, { t -> menuFor = t.name }, store, tl, i) }
                if (tablesInRoom.isEmpty()) {
                    item(span = { GridItemSpan(maxLineSpan) }, content = emptyTablesGridCaption)
                }
            }
        }
    }

    // Aktionsblatt nach langem Drücken; jede Aktion schließt es zuerst. Über Overlay liegt es auch
    // über der Reiterleiste.
    menuFor?.let { k ->
        val close = { menuFor = null }
        Overlay {
            ActionSheet(
                sessionLabel(k),
                if (store.open[k] != null || store.offlineLocal.containsKey(k)) L("offen · ") + eur(store.openTotal(k)) else null,
                listOf(
                    SheetAction(Icons.AutoMirrored.Filled.OpenInNew, L("Öffnen")) { close(); store.openTable(k) },
                    SheetAction(Icons.Filled.Payments, L("Kassieren")) {
                        close(); store.payRequest = true; store.openTable(k)
                    },
                    SheetAction(Icons.Filled.SwapHoriz, L("Umsetzen")) {
                        close(); store.moveRequest = true; store.openTable(k)
                    },
                    SheetAction(Icons.Filled.Print, L("Zwischenrechnung drucken")) {
                        close(); scope.launch { printTableMenu(store, k) }
                    },
                ),
                close,
            )
        }
    }
}

/**
 * Schlüssel, der immer null liefert, als Schlüssel-Funktion der Lazy-Listen: die nehmen dann die
 * Position als Schlüssel (wie ohne `key`).
 */
@Suppress("UNCHECKED_CAST")
private fun nullKey(key: (Int) -> Any?): (Int) -> Any = key as (Int) -> Any

/**
 * Farbige Demo-Leiste: Hinweistext, „Verwaltung testen“ (öffnet die Verwaltung des Demo-Betriebs,
 * falls bekannt) und „Beenden“ (nach Rückfrage wird das Gerät abgemeldet).
 */
@Composable
fun DemoBar(store: AppStore, text: String) {
    val tl = TL
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var askEnd by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(tl.accent).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text, Modifier.weight(1f), color = Color.White, fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        store.staffAdminUrl?.let { url ->
            Surface(onClick = { openUrl(ctx, url) }, shape = CircleShape, color = Color.White.copy(alpha = 0.22f), content = adminTestBox)
        }
        Surface(onClick = { askEnd = true }, shape = CircleShape, color = Color.White.copy(alpha = 0.22f), content = endBox)
    }
    if (askEnd) {
        // Rückfrage; „Beenden“ schließt sie und meldet das Gerät ab (logoutDevice).
        AlertDialog(
            onDismissRequest = { askEnd = false },
            title = endDemoQuestion,
            text = endDemoInfo,
            confirmButton = {
                TextButton(onClick = { askEnd = false; scope.launch { DemoBarLogoutJob(store).run() } }, content = endLabel)
            },
            dismissButton = { TextButton(onClick = { askEnd = false }, content = keepTestingLabel) },
        )
    }
}
