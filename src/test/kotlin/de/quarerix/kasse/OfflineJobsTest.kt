package de.quarerix.kasse

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import de.quarerix.kasse.stubs.PosServer
import de.quarerix.kasse.stubs.PrinterStandIn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Offline kassieren (Stand-in aus, Bons am Drucker-Stand-in, Nachtrag nach dem Neustart der App) und
 * LAN zwischen zwei Kassen: die App ist Hub bzw. Client; die zweite Kasse läuft im selben Prozess aus
 * den Bausteinen der App (LanClient bzw. LanHubServer + LanJournal) als Gerät 1 „Tresen“.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class OfflineJobsTest {
    private val printer = PrinterStandIn()
    private val server = PosServer(PosServer.defaultSeed().replace("\"port\": 9100", "\"port\": ${printer.start(0)}"))
    private val linde get() = server.seed.tenants[0]
    private lateinit var screen: Screen
    private val store get() = ViewModelProvider(screen.activity)[AppStore::class.java]

    @After
    fun tearDown() { screen.close(); server.stop(); printer.stop() }

    /** Lässt die App laufen, bis [done] gilt (höchstens 20 echte Sekunden). */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) { assertTrue("Zeit um", System.currentTimeMillis() < end); screen.idle(200) }
    }

    private val pils = OpenItem("112", "Pils 0,5 l", 2, 4.2, 8.4)

    private fun extras(port: Int) = mapOf("server" to "http://127.0.0.1:$port${PosServer.PATH}")

    /** Angemeldet als Anna; der Stand-in läuft auf [port]. */
    private fun start(port: Int) { screen = Screen(extras(port)).waitFor("Einrichtungscode").signInAsAnna() }

    /** Tisch 4: ein Kaffee, offline bestellt. */
    private fun orderOffline() =
        screen.tap("Tisch 4").waitFor("Neue Bestellung").tap("Kaffee").tap("Bestellen").waitFor("offline gebucht")

    @Test
    fun orderAndPayWhileTheServerIsDownThenReplayOnce() {
        val port = server.start(0)
        start(port)
        server.stop()
        orderOffline()
        assertTrue(printer.await(1).single().contains("Kaffee"))
        store.viewModelScope.launch { store.pay(PayMethod.Cash, null) }
        screen.waitFor("Offline kassiert")
        assertTrue(printer.await(2)[1].contains("2,80"))

        // Neustart der App ohne Server: die Outbox ist noch da.
        screen.close()
        screen = Screen(extras(port)).waitFor("Tisch 1").waitFor("Sync")
        assertEquals(listOf("order", "pay"), store.outbox.map { it.action })
        // Gesperrt, ohne Server: Ben entsperrt mit seiner PIN gegen die gemerkte Personalliste.
        store.lockToPin()
        screen.waitFor("Ben").tap("Ben").pin("5678").waitFor("Offline angemeldet")
        assertEquals("Ben", store.staff?.name)
        server.start(port)
        until { store.outbox.isEmpty() }
        assertEquals(1, linde.orders.size)
        assertEquals(listOf(2.8), linde.till.receipts.map { it.total })
        assertTrue(linde.open.isEmpty())
        screen.idle(500)
        assertTrue("Sync" !in screen.texts())
    }

    @Test
    fun hubSharesOrdersWithTheOtherTillAndReplaysTheJournal() {
        val port = server.start(0)
        start(port)
        linde.lan_hub = store.device!!.id
        until { store.isLanHub }
        screen.waitFor("Hauptkasse · eingeschaltet lassen")
        server.stop()
        screen.waitFor("Hauptkasse für den Offline-Abgleich")
        // Der Tresen fragt die Bake des Hubs (UDP auf loopback), bucht Tisch 5 und eine Zahlung für einen Tisch,
        // den es beim Nachtrag nicht mehr gibt.
        val lan = store.lan!!
        val (host, hubPort) = LanDiscovery.find(lan.secret!!, lan.hub_device_id!!,
            targets = listOf(InetSocketAddress("127.0.0.1", LanDiscovery.PORT)))!!
        val tresen = LanClient(host, hubPort, lan.secret!!, lan.date!!)
        val item = mapOf("productId" to "112", "qty" to 2, "extras" to emptyList<Any>(), "comment" to "")
        tresen.push(1, listOf(
            LanEntry("o-t5", 0, 1, "Tresen", "order", mapOf("tisch" to "5", "items" to listOf(item), "client_ref" to "o-t5", "takeaway" to 0, "offline" to 1), "5", listOf(pils)),
            LanEntry("p-t9", 0, 1, "Tresen", "pay", mapOf("session_id" to 0, "tisch" to "9", "client_ref" to "p-t9", "payment_type" to "cash", "offline" to 1), "9")))
        screen.waitFor("offen · 8,40")
        orderOffline()
        val mine = store.outbox.single().id
        assertEquals(listOf("o-t5", "p-t9", mine), tresen.pull(0).entries.map { it.id })

        // Server zurück: der Hub spielt sein Journal nach, dann die eigene Outbox (dieselbe client_ref: einmal gebucht).
        server.start(port)
        until { store.outbox.isEmpty() && linde.open.keys == setOf("5", "4") }
        assertEquals(setOf("o-t5", mine), linde.orders.keys)
        assertEquals("pay", server.syncErrors.single()["orig_action"])
    }

    @Test
    fun clientSyncsThroughTheHubAndPullsAgainWhenTheHubStartsOver() {
        linde.lan_hub = 1
        start(server.start(0))
        val lan = store.lan!!
        fun hub(j: LanJournal) = LanHubServer(j, { LanAuthCfg(lan.secret!!, lan.date!!, 1) }, {}, lan.hubPort,
            InetAddress.getLoopbackAddress()).apply { start() }
        var journal = LanJournal(null)
        var hub = hub(journal)
        try {
            journal.append(listOf(LanEntry("o-t5", 0, 1, "Tresen", "order", table = "5", items = listOf(pils))))
            server.stop()
            screen.waitFor("offen · 8,40").waitFor("Abgleich über Hauptkasse ★ Tresen aktiv")
            orderOffline()
            until { journal.getEntries().any { it.device_id == store.device!!.id && it.table == "4" } }

            // Der Hub beginnt mit leerem Journal neu (seq 1 < since 2): die Kasse holt wieder ab 0.
            hub.stop()
                journal = LanJournal(null)
            until { runCatching { hub = hub(journal) }.isSuccess }   // der alte Port ist gleich wieder frei
            journal.append(listOf(LanEntry("o-t11", 0, 1, "Tresen", "order", table = "11", items = listOf(pils))))
            until { store.openTotal("11") > 0 }
        } finally {
            hub.stop()
        }
    }
}
