/*
 * Tests printing: adding a network printer from the Mehr tab, the print station service sending
 * claimed jobs, listing and retrying failed jobs, the reachability check, and the low-level send
 * rules. UI tests go through open, which starts the register with the station switched off and
 * lets Screen run started services. As a result, the station prints only after the user turns it
 * on. The remaining tests call PrintStation and EscPos directly against a PrinterStandIn socket.
 */
package de.quarerix.kasse

import android.util.Base64
import de.quarerix.kasse.stubs.PosServer
import de.quarerix.kasse.stubs.PrinterStandIn
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Drucken aus dem Reiter „Mehr“: Drucker suchen und anlegen, Testbon, Druckstation, Druckaufträge, Druckerprüfung. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class PrintJobsTest {
    private val printer = PrinterStandIn()
    private var server = PosServer()
    /**
     * Stays null in tests that never open the UI, which is why tearDown uses a safe call.
     */
    private var screen: Screen? = null

    @After
    fun tearDown() { screen?.close(); server.stop(); printer.stop() }

    /** Start mit ausgeschalteter Druckstation (der Nutzer schaltet sie ein). */
    private fun open(seed: String? = null): Screen {
        // A test seed replaces the default server, which is stopped first.
        seed?.let { server.stop(); server = PosServer(it) }
        val extras = mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}", "station" to "0")
        return Screen(extras, services = true).also { screen = it }.waitFor("Einrichtungscode")
    }

    @Test
    fun addPrinterWithTestBonThenTheStationPrintsTheKitchenBon() {
        // Das Eiscafé hat noch keinen Drucker; der Drucker-Stand-in steht, wo ein Netzwerkdrucker steht: Port 9100.
        printer.start(9100)
        val s = open().login("wirt@example.com", "linde2024").waitFor("Betrieb wählen").tap("Eiscafé Linde")
            .waitFor("Emil").tap("Emil").pin("4321").waitFor("Kugel Eis")
        s.tap("Mehr").tap("Drucker suchen").waitFor("127.0.0.1:9100", 30).tap("127.0.0.1:9100")
            .type("Name", "Theke").tap("Anlegen & Testbon").waitFor("Drucker „Theke“ angelegt — Testbon gedruckt")
        // await(1).single() requires exactly one bon and also serves as the failure message; the
        // condition checks the test bon's text.
        assertTrue(printer.await(1).single(), printer.texts.single().contains("Testbon · Theke"))
        // tenants[1] is the Eiscafé business chosen at login.
        assertEquals("Theke", server.seed.tenants[1].printers.single().asJsonObject["name"].asString)

        s.tap("Dieses Gerät druckt Bons (Druckstation)").tap("Kiosk").tap("Kugel Eis").tap("Hinzufügen").tap("Parken").waitFor("geparkt")
        // The second bon is the kitchen bon for the parked order, printed once the station is
        // switched on.
        val bon = printer.await(2).getOrNull(1)
        assertTrue("$bon", bon?.contains("1 x Kugel Eis") == true)
        s.tap("Mehr").waitFor("Druckstation aktiv · zuletzt gedruckt")
        assertEquals("done", server.seed.tenants[1].jobs.single().status)
    }

    @Test
    fun failedJobIsListedAndRetried() {
        val s = open().signInAsAnna().tap("Tisch 1").waitFor("Neue Bestellung").tap("Kaltgetränke").tap("Pils 0,5 l")
            .tap("Bestellen").waitFor("Bestellt").tap("Zurück")
        // Eine andere Druckstation meldet den Auftrag als fehlgeschlagen (Papier leer).
        runBlocking {
            // A second API client with sendStaff off acts as another print station: it claims the
            // job and reports it as failed.
            val api = ApiClient(RuntimeEnvironment.getApplication()).apply { sendStaff = false }
            val job = api.callRaw("print_claim", mapOf("max" to 1), PrintClaimResponse::class.java).jobs!!.single()
            api.callRaw("print_ack", mapOf("results" to listOf(mapOf("id" to job.id, "ok" to false, "error" to "Papier leer"))), SimpleResponse::class.java)
        }
        s.tap("Mehr").waitFor("1 Bon nicht gedruckt").tap("Druckaufträge").waitFor("Papier leer").tap("Erneut")
        s.idle(500)
        // Retrying puts the job back to pending, and its error text disappears.
        assertEquals("pending", server.seed.tenants[0].jobs.first().status)
        assertTrue(s.texts().none { it.contains("Papier leer") })
        // After closing the list and idling 6 s of app time, the warning about unprinted bons is
        // gone.
        s.tap("Fertig").idle(6000)
        assertTrue(s.texts().none { it.contains("nicht gedruckt") })
    }

    @Test
    fun printerCheckTellsReachableFromUnreachable() {
        // Binding port 0 and closing the socket again yields a free port with nothing listening,
        // which stands for an unreachable printer.
        val dead = ServerSocket(0).use { it.localPort }
        val seed = PosServer.defaultSeed().replaceFirst("\"port\": 9100", "\"port\": ${printer.start(0)}")
            .replaceFirst("\"port\": 9100", "\"port\": $dead")
        val s = open(seed).signInAsAnna().tap("Mehr").tap("Drucker im WLAN (direkt von dieser Kasse)").waitFor("Erneut prüfen")
        val texts = s.texts()
        assertEquals(listOf("Erreichbar", "Nicht erreichbar"), texts.filter { it == "Erreichbar" || it == "Nicht erreichbar" })
        // Each printer name must come before its result, so Küche is reachable and Tresen is not.
        assertTrue(texts.indexOf("Küche") < texts.indexOf("Erreichbar") && texts.indexOf("Tresen") < texts.indexOf("Nicht erreichbar"))
    }

    /** Regeln der Druckstation: Kopien in einer Verbindung, unlesbare Daten, Wartezeit für unerreichbare Drucker. */
    @Test
    fun stationPrintsCopiesReleasesUnreachableAndBacksOff() = runBlocking {
        val port = printer.start(0)
        val data = Base64.encodeToString(EscPos.build(listOf(EscPos.Line.Text("Bon 7"))), Base64.NO_WRAP)
        val ok = PrintStation.printJob(ClaimedJob(1, "kitchen", "Bon", "Küche", "127.0.0.1", port, copies = 2, data = data))
        assertEquals(mapOf("id" to 1, "ok" to true), ok)
        assertEquals(2, Regex("Bon 7").findAll(printer.await(1).single()).count())
        // Data that cannot be decoded is answered with an error instead of being sent.
        assertEquals("Daten unlesbar", PrintStation.printJob(ClaimedJob(2, host = "127.0.0.1", port = port, data = "A"))["error"])

        val dead = ServerSocket(0).use { it.localPort }
        val gone = ClaimedJob(3, printer = "Tresen", host = "127.0.0.1", port = dead, data = data)
        // An unreachable printer makes the station release the job rather than fail it, and
        // lastError names the printer.
        assertEquals(mapOf("id" to 3, "ok" to false, "release" to true), PrintStation.printJob(gone))
        assertTrue(PrintStation.lastError!!.contains("Tresen"))
        // In der Wartezeit wird nicht gesendet, auch wenn der Drucker wieder da ist.
        val back = PrinterStandIn().apply { start(dead) }
        try {
            assertEquals(true, PrintStation.printJob(gone.copy(id = 4))["release"])
            Thread.sleep(200)
            assertTrue(back.bons.isEmpty())
        } finally { back.stop() }
    }

    /**
     * Ein Drucker, der die Verbindung annimmt, aber nichts mehr liest: das Senden endet mit einem Fehler,
     * bei der Druckstation nach 15 s, beim direkten Druck (offline) nach 5,5 s.
     */
    @Test
    fun stalledPrinterEndsInTimeout() {
        ServerSocket(0).use { stalled ->
            val big = ByteArray(32 shl 20)
            val r = CompletableFuture.supplyAsync { runBlocking { PrintStation.send(big, "127.0.0.1", stalled.localPort, 1) } }
            // The station must give up with its own timeout failure before the 40 s wait runs out.
            assertEquals(PrintStation.SendResult.Failed("Timeout beim Senden"), r.get(40, TimeUnit.SECONDS))
            val direct = CompletableFuture.supplyAsync { runBlocking { EscPos.send(big, "127.0.0.1", stalled.localPort) } }
            // Direct printing reports the stalled send as false.
            assertEquals(false, direct.get(30, TimeUnit.SECONDS))
        }
    }
}
