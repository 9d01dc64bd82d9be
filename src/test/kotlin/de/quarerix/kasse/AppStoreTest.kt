/*
 * Tests AppStore under Robolectric against a small HTTP server on loopback. setUp points ApiClient
 * at the server's port and then builds a fresh store. The handler answers each action with the
 * next status from its queue in replies and logs every action in seen. The tests then check the
 * result on the store and in seen. Covered are cart merging, payment sums with discount and tip,
 * outbox and hub-journal replay, an offline PIN check and version comparison.
 */
package de.quarerix.kasse

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStoreTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private lateinit var store: AppStore

    // Kleiner Server auf loopback: antwortet je Aktion mit dem nächsten Status aus [replies].
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Each request takes one status from its action's queue. When the queue is missing or empty,
     * the answer is 200.
     */
    private val replies = mutableMapOf<String, ArrayDeque<Int>>()
    /**
     * Actions are logged in the order they arrive, including the state calls, which the tests
     * filter out.
     */
    private val seen = mutableListOf<String>()

    private val cola = Product("p1", "Cola", 3.0)
    /**
     * no_discount = 1 keeps the wine out of discountBase.
     */
    private val wine = Product("p2", "Wein", 5.0, no_discount = 1)
    private val ice = Extra(1, "Eis", 0.5)
    private val lemon = Extra(2, "Zitrone", 0.3)

    @Before
    fun setUp() {
        server.createContext("/api/pos") { ex ->
            val action = ex.requestURI.query.substringAfter("action=")
            seen += action
            val code = replies[action]?.removeFirstOrNull() ?: 200
            // A non-200 answer has ok false and an error text that names the status.
            val body = if (code == 200) """{"ok":true}""" else """{"ok":false,"error":"nein $code"}"""
            ex.sendResponseHeaders(code, body.length.toLong())
            ex.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        // The server was bound to port 0 so that the system picks a free port, which is read back
        // here.
        ApiClient.BASE = "http://127.0.0.1:${server.address.port}/api/pos"
        ApiClient.appVersion = "1.0 (57)"
        ApiClient.demo = false
        // The store is built only after ApiClient has been configured.
        store = AppStore(ctx)
    }

    @After
    fun tearDown() = server.stop(0)

    @Test
    fun cartMergesLinesWithTheSameOptionsWhateverTheTapOrder() {
        store.add(cola, listOf(ice, lemon))
        // The same extras in a different order merge into the first line, which brings it to qty
        // 2.
        store.add(cola, listOf(lemon, ice))
        store.add(cola, listOf(ice), comment = "ohne Strohhalm")
        store.add(wine, openPrice = 4.0)
        assertEquals(3, store.cart.size)
        assertEquals(2, store.cart[0].qty)
        // Cola with ice and lemon is 3.0+0.5+0.3=3.8, twice is 7.6. Cola with ice is 3.5 and the
        // wine's open price is 4.0, so the total is 15.1.
        assertEquals(2 * 3.8 + 3.5 + 4.0, store.cartTotal(), 1e-9)
        // Wein ist vom Nachlass ausgenommen.
        assertEquals(2 * 3.8 + 3.5, store.discountBase(), 1e-9)

        val line = store.cart[1]
        // Lowering a qty-1 line removes it, which leaves two lines.
        store.changeQty(line, -1)
        assertEquals(2, store.cart.size)
        store.add(cola, listOf(ice), comment = " ohne Strohhalm ")
        // The re-added comment with spaces gives the same key as the removed line, so restoreLine
        // merges into it and the qty reaches 2 with no duplicate.
        store.restoreLine(1, line)
        assertEquals(2, store.cart.first { it.key == line.key }.qty)
    }

    @Test
    fun payAmountsTakeTheDiscountOnlyFromDiscountableGoods() {
        store.menu = listOf(MenuTab(1, "Karte", listOf(MenuCat(1, "Alles", listOf(cola, wine)))))
        store.open = mapOf("5" to OpenSession(1, items = listOf(
            OpenItem("p1", "Cola", 2, 3.0, 6.0, order_id = 7), OpenItem("p2", "Wein", 1, 5.0, 5.0, order_id = 7))))
        val staff = DiscountInfo(1, "Mitarbeiter", percent = 30.0)
        // Ganze Rechnung: 30 % nur auf die Cola; 10 % Trinkgeld vom Rest; Rückgeld auf 20 €.
        val all = PayAmounts(store, "5", false, null, staff)
        // Goods are 2×3+5=11, the discount is 30% of the cola's 6 = 1.8, due is 9.2, and the tip
        // is 10% of 9.2 = 0.92.
        assertEquals(listOf(11.0, 1.8, 9.2, 0.92), listOf(all.goods, all.discount, all.due, all.tipPercent(10)))
        val tipped = PayAmounts(store, "5", false, null, staff, 0.92)
        // The total is 9.2+0.92=10.12. Change from 20 is 9.88, and from 10 it is negative, at
        // -0.12.
        assertEquals(listOf(10.12, 9.88, -0.12), listOf(tipped.total, tipped.change(20.0), tipped.change(10.0)))
        // Ein Gast zahlt eine Cola und den Wein.
        val lines = splitLines(store.openItems("5"), mapOf(1 to 1, 0 to 1))
        // Map keys are item indexes, 0 = cola and 1 = wine. The lines come back in index order,
        // whatever order the map lists them in.
        assertEquals(listOf(SplitLine(7, "p1", 3.0, "", 1), SplitLine(7, "p2", 5.0, "", 1)), lines)
        val items = PayAmounts(store, "5", false, SplitSelection("items", lines), staff)
        // 3+5=8 in goods, and the discount is 30% of the cola's 3 = 0.9.
        assertEquals(listOf(8.0, 0.9), listOf(items.goods, items.discount))
        // Teilbetrag: die Rabattbasis ist höchstens der Betrag; ein fester Rabatt höchstens die Basis.
        val part = PayAmounts(store, "5", false, SplitSelection("amount", amount = 4.0), staff)
        // The base is capped at the 4.0 amount, so 30% gives 1.2 and 2.8 is due.
        assertEquals(listOf(4.0, 1.2, 2.8), listOf(part.goods, part.discount, part.due))
        // A fixed discount of 5 is capped at the base of 4.
        assertEquals(4.0, PayAmounts(store, "5", false, SplitSelection("amount", amount = 4.0), DiscountInfo(2, "Fest", amount = 5.0)).discount, 0.0)
    }

    @Test
    fun offlineOrderGoesToTheOutboxAndReplaysOnceTheServerAnswers() = runBlocking {
        store.online = false
        store.openTable("4")
        store.add(cola)
        store.sendOrder()
        assertTrue(store.cart.isEmpty())
        val e = store.outbox.single()
        assertEquals("order", e.action)
        // The entry is flagged offline and has its client time.
        assertEquals(1, e.body["offline"])
        assertTrue(e.body.containsKey("client_time"))
        // The open table total already includes the queued order.
        assertEquals(3.0, store.openTotal("4"), 1e-9)

        // 429 und 5xx halten den Eintrag, eine fachliche Ablehnung verwirft ihn und meldet sync_error.
        store.online = true
        // One status is used up per replay: 429, then 503, then 422.
        replies["order"] = ArrayDeque(listOf(429, 503, 422))
        store.replayOutbox()
        assertEquals(1, store.outbox.size)
        store.replayOutbox()
        assertEquals(1, store.outbox.size)
        store.replayOutbox()
        assertTrue(store.outbox.isEmpty())
        // After the 422 the store reports sync_error.
        assertEquals(listOf("order", "order", "order", "sync_error"), seen.filter { it != "state" }.take(4))
    }

    @Test
    fun hubReplaysItsJournalBeforeTheOutboxAndStopsBothOnARetry() = runBlocking {
        store.device = DeviceInfo(3, 2, "Kasse 2")
        // The device id 3 matches hub_device_id and me_is_hub is set, so this store acts as the
        // hub.
        store.takeLan(LanInfo(hub_device_id = 3, hub_ip = "127.0.0.1", secret = "s", date = LocalDate.now().toString(), me_is_hub = true))
        store.online = false
        store.openTable("4")
        store.add(cola)
        store.sendOrder()
        // Die Bestellung steht im Journal des Hubs und in seiner Outbox; ein 503 aufs Journal hält beide.
        store.online = true
        replies["order"] = ArrayDeque(listOf(503))
        store.replayOutbox()
        assertEquals(1, store.outbox.size)
        store.replayOutbox()
        assertTrue(store.outbox.isEmpty())
        // The first replay stops at the journal's 503. The second sends the journal and then the
        // outbox, which makes three order requests.
        assertEquals(3, seen.count { it == "order" })
    }

    @Test
    fun staffUnlockOfflineWithTheStoredPinHash() = runBlocking {
        val salt = "s4lt"
        // The stored hash is the hex SHA-256 of "salt:staff id:PIN".
        val hash = MessageDigest.getInstance("SHA-256").digest("$salt:7:2468".toByteArray())
            .joinToString("") { "%02x".format(it) }
        ctx.getSharedPreferences("tl_prefs", 0).edit().putString("pin_salt", salt).commit()
        val chris = StaffListItem(7, "Chris", has_pin = true, pin_off = hash)
        // Kein Netz, Server nicht erreichbar.
        store.online = false
        // With the server stopped, only the stored hash can decide the login.
        server.stop(0)
        assertFalse(store.staffLogin(chris, "1111"))
        // A wrong PIN leaves no staff member signed in.
        assertNull(store.staff)
        assertTrue(store.staffLogin(chris, "2468"))
        assertEquals(7, store.staff?.id)
    }

    @Test
    fun newerVersionsAreComparedPartByPart() {
        assertTrue(store.versionCompare("3.10.0", "3.9.9") > 0)
        assertTrue(store.versionCompare("3.9.34 (1045)", "3.9.34 (1058)") < 0)
        // A missing part counts as 0, and a build number on one side alone leaves the result
        // unchanged.
        assertEquals(0, store.versionCompare("3.9", "3.9.0 (12)"))
        // The app version is "1.0 (57)" from setUp: 1.1 is newer, so an update is offered, while a
        // min of 1.0 does not block.
        store.checkAppVersion(AppVersionInfo(latest = "1.1", min = "1.0"))
        assertEquals("1.1", store.appUpdate?.latest)
        assertFalse(store.updateBlocked)
    }
}
