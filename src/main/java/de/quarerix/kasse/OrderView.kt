/*
 * Renders ordering for one table or for the counter. It has a header row, then either menu and bon
 * side by side or a stacked menu with a bottom cart bar, chosen at 700dp, and it keeps sheets and
 * dialogs in local flags. Request flags that other screens set on the store are consumed here by
 * LaunchedEffects, which clear them and open the matching sheet. MenuPane chooses the tab and
 * category from local ids, falling back to the first ones, and fills a grid of ProductTiles that
 * add to the store's cart and start the cart-fly animation shared through LocalCartFly. BonPane
 * lists the items already open at the table and the new cart lines, sets the shared voidFor state
 * that VoidDialog reads, and offers sending and paying.
 */
package de.quarerix.kasse

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Bestellansicht eines Tisches (oder der Theke): oben Zurück, Titel, Tisch wechseln und
 * Zwischenrechnung; links die Speisekarte (Reiter, Kategorien, Suche, Artikel), rechts der Bon
 * (offen am Tisch, neu, Bestellen). Auf schmalen Geräten liegt der Bon als Leiste unten und öffnet
 * sich per Wischen nach oben.
 */
@Composable
fun OrderView(store: AppStore, table: String) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // Exact match with AppStore.COUNTER; it decides the Back button, the back handler, the header
    // buttons and what happens after payment.
    val counter = table == AppStore.COUNTER
    // Created once and provided through LocalCartFly, so product tiles launch into the same state
    // that the cart targets and CartFlyLayer read.
    val fly = rememberCartFly()
    val rootHost = LocalOverlayHost.current
    var showMove by remember { mutableStateOf(false) }
    var showOpen by remember { mutableStateOf(false) }
    var showPay by remember { mutableStateOf(false) }
    // The MutableState itself is passed down, so a row in BonPane can set it, and the VoidDialog
    // at the bottom reads it and clears it on close.
    val voidFor = remember { mutableStateOf<OpenItem?>(null) }

    // System back is taken over only for tables; at the counter this view does not intercept it.
    if (!counter) BackHandler { store.closeTable() }
    // Mitnahme-Bestellungen sind immer zum Mitnehmen, jeder andere Tisch nicht.
    LaunchedEffect(table) { if (!counter) store.takeaway = store.isTogo(table) }
    // „Umsetzen“ aus dem Aktionsblatt der Tische öffnet gleich das Umsetzen-Blatt.
    LaunchedEffect(store.moveRequest) { if (store.moveRequest) { store.moveRequest = false; showMove = true } }
    // „Kassieren“ aus dem Aktionsblatt der Tische öffnet gleich das Zahlen.
    LaunchedEffect(store.payRequest) { if (store.payRequest) { store.payRequest = false; showPay = true } }
    // Keyed on the value, so each change of bonRequest to a positive number opens the review sheet
    // again; unlike the move and pay flags, bonRequest is not reset here.
    LaunchedEffect(store.bonRequest) { if (store.bonRequest > 0) store.orderReview = true }
    // Created once for the life of this view, and its dispose runs when OrderView leaves
    // composition.
    DisposableEffect(Unit) { StoreReviewDisposable(store) }
    // Restarts when the overlay host changes; without a host it registers an empty dispose so the
    // effect still returns a result.
    DisposableEffect(rootHost) { rootHost?.let { OrderViewRootHostDisposable(it) } ?: onDispose { } }

    CompositionLocalProvider(LocalCartFly provides fly) {
        Column(Modifier.fillMaxSize().background(tl.panel).statusBarsPadding()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (!counter) TLButton(
                    L("Zurück"), kind = BtnKind.Secondary, small = true, full = false,
                    icon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) },
                ) { store.closeTable() }
                Column(Modifier.weight(1f)) {
                    Headline(sessionLabel(table))
                    // The caption appears only when the table has open items, and it shows their
                    // total.
                    if (store.openItems(table).isNotEmpty()) Caption(L("offen · ") + eur(store.openTotal(table)))
                }
                if (counter) {
                    // The count is recomputed from counterNames on every composition, merging
                    // server sessions and offline-booked ones.
                    TLButton(L("Offen · {0}", counterNames(store).size), kind = BtnKind.Secondary, small = true, full = false) { showOpen = true }
                } else {
                    TLButton(
                        L("Wechseln"), kind = BtnKind.Secondary, small = true, full = false,
                        icon = { Icon(Icons.Filled.SwapHoriz, null) },
                    ) { showMove = true }
                    // Shown only when the store has a server session for this table, so items
                    // booked only offline offer no interim bill.
                    if (store.open[table] != null) TLButton(
                        L("Zwischenrechnung drucken"), kind = BtnKind.Secondary, small = true, full = false, icon = actionPrintIcon,
                    ) { scope.launch { printTablePreview(store, table) } }
                }
            }
            BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
                // At 700dp or more, menu and bon share the width 1.6 to 1, e.g. 1000dp gives about
                // 615dp and 385dp; below that they stack.
                if (maxWidth >= 700.dp) {
                    Row(Modifier.fillMaxSize()) {
                        MenuPane(store, Modifier.weight(1.6f).fillMaxHeight())
                        BonPane(store, table, voidFor, Modifier.weight(1f).fillMaxHeight()) { showPay = true }
                    }
                } else {
                    Column(Modifier.fillMaxSize()) {
                        MenuPane(store, Modifier.weight(1f).fillMaxWidth())
                        // Schmale Geräte: Leiste mit dem Korb; Antippen oder nach oben Wischen zeigt den Bon.
                        Row(
                            Modifier.fillMaxWidth().background(tl.card).swipeUp { store.openBon() }
                                .clickable { store.openBon() }.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // In the narrow layout this item count is the fly target; in the wide
                            // layout the count text in BonPane's header is.
                            Text(L("{0} Artikel", store.cartQty()), Modifier.weight(1f).cartFlyTarget(fly), color = tl.ink, fontWeight = FontWeight.SemiBold)
                            Text(eur(store.cartTotal()), color = tl.ink)
                        }
                    }
                    // The review sheet shows the full BonPane; dismissing it clears
                    // store.orderReview, the same flag the bonRequest effect sets.
                    if (store.orderReview) OverlaySheet(onDismiss = { store.orderReview = false }, full = true) {
                        BonPane(store, table, voidFor, Modifier.weight(1f).fillMaxWidth()) { showPay = true }
                        // Same condition as the header button, but this path prints through
                        // reviewPrint rather than printTablePreview.
                        if (store.open[table] != null) TLButton(L("Zwischenrechnung drucken"), Modifier.padding(16.dp), kind = BtnKind.Secondary, icon = printIcon) {
                            scope.launch { reviewPrint(store, table) }
                        }
                    }
                }
            }
        }
        // Composed after the column inside the provider, so the flying item is drawn above both
        // panes.
        CartFlyLayer(fly)
    }

    if (showMove) MoveSheet(store, table) { showMove = false }
    if (showOpen) OpenTablesSheet(store, counterNames(store)) { showOpen = false }
    voidFor.value?.let { VoidDialog(store, table, it) { voidFor.value = null } }
    // Abgeschlossen: die Theke beginnt neu, ein beglichener Tisch schließt.
    if (showPay) PayView(store, table) { done ->
        showPay = false
        // A finished payment restarts the counter through counterDone; a table closes only when
        // nothing is left open, so a partial payment keeps it open.
        if (done && counter) store.counterDone() else if (done && store.openItems(table).isEmpty()) store.closeTable()
    }
}

// Offene Bestellungen der Theke: Abholnummern, Theke und To Go.
private fun counterNames(store: AppStore): List<String> =
    (store.open.keys + store.offlineLocal.keys).distinct().filter { store.isCounter(it) || store.isTogo(it) }

/** Speisekarte: Reiter, Kategorien (mit Wischen zur nächsten), Suche und das Artikelraster. */
@Composable
private fun MenuPane(store: AppStore, modifier: Modifier) {
    val tl = TL
    val scope = rememberCoroutineScope()
    val menu = store.menu
    var tabId by remember { mutableStateOf<Int?>(null) }
    var catId by remember { mutableStateOf<Int?>(null) }
    // With no tab or category picked yet, or an id that no longer exists, the first entry is used;
    // an empty menu gives cur null and no categories.
    val cur = menu.firstOrNull { it.id == tabId } ?: menu.firstOrNull()
    val cats = cur?.cats.orEmpty()
    val cat = cats.firstOrNull { it.id == catId } ?: cats.firstOrNull()
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // Remembered once with this composition's scope; it holds the drag offset that the grid's
    // graphicsLayer reads.
    val swipe = remember { CatSwipe(scope) }
    val density = LocalDensity.current
    // Both lengths are converted to pixels: edge is handed to swipe.drag, and far is the distance
    // a drag must exceed to change category, 80dp.
    val edge = with(density) { 24.dp.toPx() }
    val far = with(density) { 80.dp.toPx() }

    Column(modifier.padding(start = 16.dp, end = 8.dp)) {
        if (searching) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TLField(query, { query = it }, L("Artikel suchen"), Modifier.weight(1f).focusRequester(focus))
                // Leaving search also clears the query, so reopening starts empty.
                IconButton(onClick = { searching = false; query = "" }) { Icon(Icons.Filled.Close, L("Suche löschen")) }
            }
            // Sits inside the searching branch, so it leaves composition when search closes and
            // runs again each time search is opened.
            LaunchedEffect(Unit) { productSearchFocus(focus, keyboard) }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choosing a tab also clears catId, so the new tab starts at its first
                    // category.
                    items(menu.size, key = MenuTabKeyFn({ (it as MenuTab).id }, menu), contentType = MenuTabContentTypeFn(NullContentType, menu)) { i ->
                        MenuTabItemContent(menu, cur) { t -> tabId = t.id; catId = null }(this, i)
                    }
                }
                TLButton(L("Suchen"), kind = BtnKind.Secondary, small = true, full = false, icon = searchIcon) { searching = true }
            }
            LazyRow(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                items(cats.size, key = MenuCatKeyFn({ (it as MenuCat).id }, cats), contentType = MenuCatContentTypeFn(NullContentType, cats)) { i ->
                    MenuCatItemContent(cats, cat, tl) { c -> catId = c.id }(this, i)
                }
            }
        }
        // Each hit pairs a product with a location text; plain category listings use an empty
        // text, so ProductTile shows no location caption for them.
        val hits = if (searching) store.searchProducts(query) else cat?.products.orEmpty().map { it to "" }
        // at is -1 when there is no category; then canGo is false both ways. Left (dx < 0) needs a
        // next index, so with 5 categories at index 4 it is refused and the grid bounces; right
        // needs at > 0.
        val at = cats.indexOf(cat)
        // Nach links wischen: nächste Kategorie, nach rechts: vorige; am Ende federt es ab.
        fun canGo(dx: Float) = if (dx < 0) at in 0 until cats.size - 1 else at > 0
        Box(
            Modifier.weight(1f).fillMaxWidth().pointerInput(cat?.id, searching) {
                if (searching) return@pointerInput
                awaitEachGesture {
                    // At the end of a drag, category changes only when allowed and the distance is
                    // beyond far, e.g. a left drag of 100dp at index 1 picks cats[2]; release
                    // bounces when the direction is not allowed.
                    horizontalSwipe(onEnd = { dx ->
                        val go = canGo(dx) && abs(dx) > far
                        if (go) catId = cats[at + if (dx < 0) 1 else -1].id
                        swipe.release(bouncy = !canGo(dx))
                    }, slop = viewConfiguration.touchSlop) { dx -> swipe.drag(dx, canGo(dx), edge) }
                }
            },
        ) {
            // The caption is drawn above an empty grid, which is still composed.
            if (hits.isEmpty()) {
                Caption(
                    when {
                        searching && query.isBlank() -> L("Name oder Kürzel eingeben — Treffer kommen aus allen Reitern.")
                        searching -> L("Nichts gefunden.")
                        else -> L("Noch keine Artikel in der Speisekarte.")
                    },
                    Modifier.padding(8.dp),
                )
            }
            LazyVerticalGrid(
                GridCells.Adaptive(150.dp),
                Modifier.fillMaxSize().graphicsLayer { translationX = swipe.dragX },
                contentPadding = PaddingValues(bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Items are keyed by product id, and the tint comes from the current tab's color.
                items(hits, key = { it.first.id }) { (p, where) -> ProductTile(store, p, where, hexColor(cur?.color)) }
            }
        }
    }
}

/**
 * Artikelkachel. Tippen: mit Extras das Extras-Blatt, mit offenem Preis die Preiseingabe, sonst in
 * den Korb (mit Flug zum Korb). Langes Drücken: ausverkauft setzen oder aufheben.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ProductTile(store: AppStore, p: Product, where: String, tint: androidx.compose.ui.graphics.Color?) {
    val tl = TL
    val scope = rememberCoroutineScope()
    val fly = LocalCartFly.current
    val host = LocalOverlayHost.current
    // Records where the tile sits, so fly.launch can start the animation from it.
    val origin = rememberTapOrigin()
    var askPrice by remember { mutableStateOf(false) }
    var askSoldOut by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().heightIn(min = 84.dp).then(origin.modifier)
            .background(if (p.isSoldOut) tl.fill else tl.card, RoundedCornerShape(CardRadius))
            .combinedClickable(onLongClick = { askSoldOut = true }) {
                // The order of the branches matters: sold out blocks everything, extras need an
                // overlay host, so without one a product falls through to the open price or a
                // plain add.
                when {
                    p.isSoldOut -> store.show(p.name + L(" ist ausverkauft — gedrückt halten, um das zu ändern"), true)
                    p.extras.isNotEmpty() && host != null -> host.content = {
                        ExtrasSheet(p, onClose = { host.content = null }) { extras, note ->
                            host.content = null
                            // The note is trimmed before it reaches the cart, so a note of only
                            // spaces is added as empty.
                            store.add(p, extras, note.trim())
                            fly?.launch(origin.root())
                        }
                    }
                    p.isPriceOpen -> askPrice = true
                    else -> { store.add(p); fly?.launch(origin.root()) }
                }
            }
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The colored bar appears only when the tab color gives a non-null tint.
        tint?.let { Box(Modifier.width(24.dp).heightIn(min = 4.dp).background(it, CircleShape)) }
        Text(p.name, color = if (p.isSoldOut) tl.secondary else tl.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            when {
                p.isSoldOut -> L("Ausverkauft")
                p.isPriceOpen -> L("Preis eingeben")
                else -> eur(p.price) + if (p.extras.isNotEmpty()) L("  + Extras") else ""
            },
            color = if (p.isSoldOut) tl.danger else tl.secondary, fontSize = 14.sp,
        )
        if (where.isNotEmpty()) Caption(where)
    }
    if (askPrice) {
        // Remembered inside the if, so the input resets each time the price dialog opens.
        var price by remember { mutableStateOf("") }
        // Comma becomes dot, and the value must parse and be above zero, e.g. "4,50" gives 4.5,
        // while "0" or "abc" gives null and keeps confirm disabled.
        val value = price.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
        TLAlert(
            onDismiss = { askPrice = false }, title = p.name, confirm = L("Hinzufügen"),
            onConfirm = { askPrice = false; store.add(p, openPrice = value); fly?.launch(origin.root()) },
            confirmEnabled = value != null,
        ) {
            SubLine(L("Preis in Euro"))
            TLField(price, { price = it }, L("Preis eingeben"), keyboard = KeyboardType.Decimal)
        }
    }
    // The label, color and text all follow the current sold-out state, so one dialog handles both
    // directions.
    if (askSoldOut) TLAlert(
        onDismiss = { askSoldOut = false }, title = p.name,
        confirm = if (p.isSoldOut) L("Wieder verfügbar") else L("Ausverkauft"),
        onConfirm = { askSoldOut = false; scope.launch { toggleSoldOut(store, p) } },
        confirmColor = if (p.isSoldOut) tl.highlight else tl.danger,
        text = if (p.isSoldOut) L("Ist als ausverkauft markiert — Gäste und Kasse können ihn nicht bestellen.")
        else L("Als ausverkauft markieren? Gilt sofort auf allen Kassen, der QR-Karte und dem To-Go-Terminal."),
    )
}

/** Der Bon: offen am Tisch (mit Storno), neu gebuchte Zeilen, Rückgängig, Hier/Mitnehmen, Bestellen. */
@Composable
private fun BonPane(store: AppStore, table: String, voidFor: MutableState<OpenItem?>, modifier: Modifier, pay: () -> Unit) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // The counter check here uses store.isCounter, while the pay button below compares the table
    // with AppStore.COUNTER exactly.
    val counter = store.isCounter(table)
    val openItems = store.openItems(table)
    // The server's items for the table; only open items also found here can be voided.
    val serverItems = store.open[table]?.items.orEmpty()
    // Copied to a list so the composition works on one snapshot of the cart.
    val cart = store.cart.toList()
    // Zuletzt entfernte Zeile mit ihrer alten Stelle, für „Rückgängig“.
    var removed by remember { mutableStateOf<Pair<Int, CartLine>?>(null) }
    // When a line at quantity 1 or less is decreased, its index is taken before changeQty, so undo
    // can put it back in the same place, e.g. index 2 for the third line.
    val dec: (CartLine) -> Unit = { l ->
        if (l.qty <= 1) removed = store.cart.indexOf(l) to l
        store.changeQty(l, -1)
    }
    Column(modifier.padding(start = 8.dp, end = 16.dp, bottom = 12.dp).background(tl.card, RoundedCornerShape(CardRadius))) {
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Headline(L("Neue Bestellung"), Modifier.weight(1f))
            // Shows units and lines separately, e.g. two lines with quantities 3 and 1 give "+4
            // neu · 2 Artikel".
            Text(
                if (cart.isEmpty()) L("Warenkorb leer") else L("+{0} neu · {1} Artikel", store.cartQty(), cart.size),
                Modifier.cartFlyTarget(LocalCartFly.current), color = tl.secondary, fontSize = 14.sp,
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            if (openItems.isNotEmpty()) {
                item { SectionHeader(L("Offen am Tisch")) }
                // The key joins order, product, memo, unit and kind, so equal products from
                // different orders or with different notes stay separate rows.
                items(openItems.size, key = ItemKeyAt(openItems) { "o${it.order_id}/${it.pid}/${it.memo}/${it.unit}/${it.kind}" },
                    contentType = ItemContentTypeAt(openItems) { it.kind }) { i ->
                    // Nur beim Server gebuchte Artikel lassen sich stornieren (keine Gutschein- oder Teilzahlungszeilen).
                    OpenRowSlot(openItems[i], openItems[i] in serverItems && openItems[i].kind == "item", tl, voidFor)
                }
            }
            item(content = newSectionHeader)
            if (cart.isEmpty()) item(content = emptyOrderCaption)
            items(cart.size, key = BonPaneIndexedKey({ _, l -> l.key }, cart), contentType = BonPaneIndexedNoType(cart)) { i ->
                BonPaneItemContent(this, i, cart, dec, store, tl)
            }
        }
        removed?.let { (i, l) ->
            UndoBar(L("{0} entfernt", l.product.name), { store.restoreLine(i, l); removed = null })
            // Keyed on the removed line, so a new removal restarts the timer; after 5000 ms the
            // undo bar goes away.
            LaunchedEffect(l) { kotlinx.coroutines.delay(5000); removed = null }
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Hier oder Mitnehmen fragt nur die Theke (Vorgabe des Betriebs); To Go ist immer Mitnahme.
            if (counter && store.askTakeaway) TLSegmented(
                listOf("here" to L("Hier"), "take" to L("Mitnehmen")),
                if (store.takeaway) "take" else "here",
            ) { store.takeaway = it == "take" }
            // The counter parks the order while tables send it; the button is disabled for an
            // empty cart or while a send is running.
            TLButton(
                (if (counter) L("Parken") else L("Bestellen")) + if (cart.isEmpty()) "" else " · " + eur(store.cartTotal()),
                enabled = cart.isNotEmpty() && !store.sending,
            ) {
                scope.launch { if (counter) sendThekeOrder(store) else sendDefaultOrder(store) }
            }
            // Zahlen: an der Theke den Warenkorb, sonst was am Tisch offen ist.
            val cartPay = table == AppStore.COUNTER
            // At the counter the pay button needs cart lines, and at a table it needs open items.
            if (if (cartPay) cart.isNotEmpty() else openItems.isNotEmpty()) TLButton(
                L("Zahlen · ") + eur(if (cartPay) store.cartTotal() else store.openTotal(table)),
                kind = BtnKind.Cash, enabled = !store.sending, icon = creditCardIcon, onClick = pay,
            )
        }
    }
}

/** Position, die schon am Tisch offen ist; mit [onVoid] gibt es die Storno-Taste. */
@Composable
fun OpenRow(item: OpenItem, onVoid: (() -> Unit)?, modifier: Modifier = Modifier) {
    val tl = TL
    Row(modifier.fillMaxWidth().heightIn(min = 48.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${item.qty}× ${item.name}", color = tl.ink, fontSize = 15.sp)
            if (item.memo.isNotBlank()) Caption(item.memo)
        }
        Text(eur(item.total), color = tl.ink, fontSize = 15.sp)
        // Without onVoid there is no void button.
        if (onVoid != null) IconButton(onClick = onVoid) { Icon(Icons.Filled.DeleteOutline, L("Position stornieren"), tint = tl.danger) }
    }
}

/** Neu gebuchte Zeile: Menge, Name mit Extras und Hinweis, Betrag, weniger (bei 1: entfernen) und mehr. */
@Composable
fun CartRow(store: AppStore, line: CartLine, modifier: Modifier = Modifier, onRemove: () -> Unit) {
    val tl = TL
    Row(modifier.fillMaxWidth().heightIn(min = 52.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("${line.qty}× ${line.product.name}", color = tl.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Extras names come first, then the comment only if it is not blank, all joined with "
            // · ".
            val sub = line.extras.map { it.name } + listOfNotNull(line.comment.takeIf { it.isNotBlank() })
            if (sub.isNotEmpty()) Caption(sub.joinToString(" · "))
        }
        Text(eur(line.total), color = tl.ink, fontSize = 15.sp)
        // At quantity 1 or less the icon and label change to remove, because a further decrease
        // takes the line out.
        IconButton(onClick = onRemove) {
            Icon(if (line.qty <= 1) Icons.Filled.DeleteOutline else Icons.Filled.Remove, if (line.qty <= 1) L("Entfernen") else L("Weniger"), tint = tl.secondary)
        }
        IconButton(onClick = { store.changeQty(line, 1) }, Modifier.semantics { contentDescription = "+1" }, content = addIcon)
    }
}

/** Storno einer offenen Position: Menge, Grund (Pflicht: Vorgabe oder eigener). */
@Composable
private fun VoidDialog(store: AppStore, table: String, item: OpenItem, close: () -> Unit) {
    val tl = TL
    val scope = rememberCoroutineScope()
    // Quantity and reason are keyed on the item, so picking another item starts again at its full
    // quantity and an empty reason.
    val qty = remember(item) { mutableIntStateOf(item.qty) }
    val reason = remember(item) { mutableStateOf("") }
    TLAlert(
        onDismiss = close, title = L("Stornieren: ") + item.name, confirm = L("Stornieren"),
        onConfirm = { scope.launch { voidItem(store, table, item, close, qty, reason) } },
        confirmColor = tl.danger, confirmEnabled = reason.value.isNotBlank(),
        text = L("Die Küche/Bar bekommt einen Storno-Bon. Der Vorgang steht im Z-Bericht und im Änderungsprotokoll."),
    ) {
        SubLine(L("Menge"))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Minus and plus keep the quantity between 1 and the item's open quantity.
            TextButton(onClick = { if (qty.intValue > 1) qty.intValue-- }, content = minusLabel)
            Text("${qty.intValue}", color = tl.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { if (qty.intValue < item.qty) qty.intValue++ }, content = plusLabel)
        }
        SubLine(L("Grund (Pflicht)"))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Up to four preset reasons appear as chips; a chip writes the same state that the
            // text field edits, and confirm needs it non-blank.
            store.cfg.storno_reasons.take(4).forEach { r -> TLChip(r, on = reason.value == r, height = 36.dp) { reason.value = r } }
        }
        TLField(reason.value, { reason.value = it }, L("oder eigenen Grund eingeben"))
    }
}

/** Tisch wechseln: alle anderen Tische; ein offener Ziel-Tisch wird nach Rückfrage zusammengelegt. */
@Composable
private fun MoveSheet(store: AppStore, table: String, close: () -> Unit) {
    val tl = TL
    val scope = rememberCoroutineScope()
    val confirmTarget = remember { mutableStateOf<String?>(null) }
    // Every table except the current one, matched by name.
    val targets = store.tables.filter { it.name != table }
    OverlaySheet(onDismiss = close) {
        Title(L("Tisch wechseln"), Modifier.padding(horizontal = 16.dp))
        LazyColumn(
            Modifier.heightIn(max = 520.dp), contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(targets.size, key = MoveSheetItemKey({ it.id }, targets), contentType = MoveSheetItemContentType({ it.room }, targets)) { i ->
                MoveSheetItemContent(targets, store, scope, close, confirmTarget, tl)(this, i)
            }
        }
    }
    // While a target name is set, the merge question is shown; confirming clears it before
    // moveSheetMove runs.
    confirmTarget.value?.let { target ->
        TLAlert(
            onDismiss = { confirmTarget.value = null }, title = L("Tisch {0} ist offen — zusammenlegen?", target),
            confirm = L("Zusammenlegen"),
            onConfirm = { confirmTarget.value = null; scope.launch { moveSheetMove(store, target, close) } },
        )
    }
}

/** Offene Bestellungen der Theke („Offen“); Antippen öffnet sie. */
@Composable
private fun OpenTablesSheet(store: AppStore, names: List<String>, close: () -> Unit) {
    OverlaySheet(onDismiss = close) {
        Title(L("Offene Bestellungen"), Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.heightIn(max = 520.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
            items(names.size, key = OpenTablesIndexedKey({ _, s -> s }, names), contentType = OpenTablesSheetContentType(names)) { i ->
                OpenTablesSheetItemContent(names, names, store, close)(this, i)
            }
            // Added after the list, so the empty hint shows only when there is no name at all.
            if (names.isEmpty()) item { Caption(L("Keine offene Bestellung."), Modifier.padding(16.dp)) }
        }
    }
}

/** Zeile einer offenen Rechnung: Name, offen seit, Positionen, wer sie gerade offen hat, Betrag. */
@Composable
fun OpenTableRow(store: AppStore, t: String) {
    val tl = TL
    // Without a server session the caption says "offline gebucht" instead of the opening time.
    val s = store.open[t]
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(sessionLabel(t), color = tl.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Joins the opening time or offline state, the number of open items, and, when someone
            // is viewing the table, their staff name or else their device.
            Caption(
                (if (s != null) L("offen seit ") + hm(s.since) else L("offline gebucht")) +
                    L(" · {0} Positionen", store.openItems(t).size) +
                    (store.viewing[t]?.let { v -> " · " + (v.staff ?: v.device) } ?: ""),
            )
        }
        Text(eur(store.openTotal(t)), color = tl.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}
