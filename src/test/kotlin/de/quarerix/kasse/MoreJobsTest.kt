/*
 * Drives the More tab through the real screens against a PosServer, signed in as Anna, then checks
 * the server's state: till moves and closes, print jobs, device mode, kiosk flag and tickets.
 * Sales are created behind the UI with post, which calls the server's HTTP API with the app's own
 * device and staff tokens, so the reports count them for the same device and Anna. The server
 * starts when the test instance is built, and screen and server are both closed after each test.
 */
package de.quarerix.kasse

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.graphics.BitmapFactory
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import de.quarerix.kasse.stubs.PosServer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Die Jobs des Reiters „Mehr“, über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class MoreJobsTest {
    private val server = PosServer()
    /**
     * Port 0 picks a free port. The server is already running once the instance exists, so start
     * only has to build the Screen.
     */
    private val port = server.start(0)
    private lateinit var screen: Screen
    private val linde get() = server.seed.tenants[0]

    /** Angemeldet als Anna im Reiter „Mehr“. */
    private fun start(): Screen {
        screen = Screen(mapOf("server" to "http://127.0.0.1:$port${PosServer.PATH}"))
        return screen.waitFor("Einrichtungscode").signInAsAnna().tap("Mehr").waitFor("Kassenbuch")
    }

    @After
    fun tearDown() { screen.close(); server.stop() }

    /** Eine Aktion mit der Anmeldung der App (Gerät und Anna), wie eine zweite Kasse. */
    private fun post(action: String, body: String): JsonObject {
        // post only works after start has signed in. The bearer token comes from the last
        // registered device, and exactly one staff token must exist, otherwise single throws.
        val c = URL("http://127.0.0.1:$port${PosServer.PATH}?action=$action").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer ${server.devices.last().token}")
        c.setRequestProperty("X-Staff-Token", server.staffTokens.keys.single())
        c.outputStream.use { it.write(body.toByteArray()) }
        return JsonParser.parseString(c.inputStream.bufferedReader().readText()).asJsonObject
    }

    /** Tisch [t] bestellen und ganz bezahlen. */
    private fun paid(t: String, pid: String, qty: Int, type: String, tip: Double = 0.0) {
        val s = post("order", """{"tisch":"$t","items":[{"productId":"$pid","qty":$qty}],"client_ref":"o-$t","takeaway":0}""")
        // The order reply lists open sessions keyed by table, and the session id taken from it is
        // what pay needs.
        val id = s["open"].asJsonObject[t].asJsonObject["id"]
        post("pay", """{"session_id":$id,"tisch":"$t","payment_type":"$type","split":{"mode":"all","tip":$tip}}""")
    }

    @Test
    fun cashInAndOutChangeTheCashStatus() {
        start().tap("Kassenbuch · Einlage / Entnahme").waitFor("= Bar in der Kasse (Soll)")
            .type("Betrag €", "50").tap("Einlage buchen").waitFor("Einlage gebucht · " + eur(50.0))
        screen.tap("Entnahme").tap("Bankgang").type("Betrag €", "20,5").type("Notiz (optional)", "Bank")
            .tap("Entnahme buchen").waitFor("Entnahme gebucht · " + eur(20.5))
        // Each move is recorded with kind, amount and reason. The cash-out took its reason from
        // the Bankgang choice, not from the typed note.
        assertEquals(listOf("in 50.0 Wechselgeld", "out 20.5 Bankgang"), linde.till.moves.map { "${it.kind} ${it.amount} ${it.reason}" })
        // Worked example: 50 in minus 20,50 out leaves 29,50 as the cash status.
        assertTrue(screen.texts().containsAll(listOf(eur(50.0), eur(20.5), eur(29.5))))
        assertEquals(2, linde.jobs.count { it.kind == "cash" })
    }

    @Test
    fun myReportShowsTodaysSalesAndPrints() {
        start()
        paid("1", "101", 2, "cash", 1.0)
        paid("2", "112", 1, "card")
        screen.tap("Meine Abrechnung (heute)").waitFor("Umsatz gesamt")
        // Two of product 101 at 2,80 give 5,60 cash, one 112 gives 4,20 card, 9,80 in all, plus
        // the 1,00 tip.
        assertTrue(screen.texts().containsAll(listOf(eur(5.6), eur(4.2), eur(9.8), eur(1.0))))
        screen.tap("Auf Bon drucken").waitFor("Abrechnung gedruckt")
        assertTrue(linde.jobs.any { it.kind == "report" && it.title == "Abrechnung Anna" })
    }

    @Test
    fun dayCloseWithCountedCashShowsTheDifference() {
        start()
        paid("1", "101", 1, "cash")
        paid("2", "211", 1, "card")
        screen.tap("Tagesbericht und Tagesabschluss").waitFor("Tag abschließen")
        assertTrue(screen.texts().containsAll(listOf("MwSt 19 %", "MwSt 7 %", "Bar (1)", "Karte (1)", "Anna (2)")))
        screen.tap("X-Bericht drucken").waitFor("Bericht gedruckt")
        // Only the cash sale of 2,80 is expected in the drawer, so counting 2 shows 2 − 2,80 =
        // −0,80.
        screen.type("Gezähltes Bargeld €", "2").waitFor("Differenz: " + eur(-0.8))
            .type("Abschöpfung", "1").tap("Tag abschließen").waitFor("Abgeschlossen · Z-Nr. 1")
        assertTrue(screen.texts().containsAll(listOf("Gezählt: " + eur(2.0), "Differenz: " + eur(-0.8))))
        val z = linde.till.closes.values.single()
        assertEquals(listOf(2.0, 2.8, 1.0), listOf(z.counted, z.expected, z.lift))
        // substringBefore cuts each title at its first space followed by 2, so only the fixed
        // start of each report title is compared.
        assertEquals(listOf("X-Bericht", "Z-Bon 1"), linde.jobs.filter { it.kind == "report" }.map { it.title.substringBefore(" 2") })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun appearanceAndLanguageSwitchesChangeTheScreen() {
        start()
        fun pixel(): Int {
            val f = File.createTempFile("more", ".png").apply { deleteOnExit() }
            screen.screenshot(f)
            // One pixel at (4, 300) of a full screenshot is compared to tell the two appearances
            // apart.
            return f.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(4, 300)
        }
        val light = screen.tap("Hell").let { pixel() }
        // idle(500) gives the appearance change time to reach the preferences and the next frame
        // before both are checked.
        screen.tap("Dunkel").idle(500)
        assertEquals("dark", RuntimeEnvironment.getApplication().getSharedPreferences("tl_prefs", 0).getString("appearance", null))
        assertNotEquals(light, pixel())
        screen.tap("English").waitFor("Cash book · cash in / out")
        assertTrue(screen.texts().containsAll(listOf("APPEARANCE", "Dark", "MODE OF THIS DEVICE", "Sign out")))
        screen.tap("Deutsch").waitFor("Kassenbuch · Einlage / Entnahme")
    }

    @Test
    fun deviceModeSwitchesBetweenCounterAndTables() {
        start().tap("Sofortverkauf").waitFor("Sofortverkauf aktiv")
        assertEquals("counter", server.devices.last().device_mode)
        // Die Kasse springt in den Sofortverkauf (Reiter „Kiosk“); zurück über „Mehr“
        screen.waitFor("Kiosk").tap("Mehr").tap("Tische").waitFor("Tische aktiv")
        assertEquals("table", server.devices.last().device_mode)
    }

    @Test
    fun aProblemReportReachesTheStandIn() {
        start().tap("Fehler melden").waitFor("Meldung senden")
            .type("Beschreibung", "Bondrucker druckt nicht").tap("Meldung senden").waitFor("Danke!")
        assertEquals(listOf("Bondrucker druckt nicht" to "Mehr"), server.tickets.map { it.description to it.screen })
    }

    @Test
    fun hapticsFullscreenAndKioskToggle() {
        // Als Device Owner (KioskAdmin) erscheinen WLAN und Kiosk-Modus.
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdmin::class.java))
        start().tap("Haptik").tap("Vollbild")
        // One tap each turns haptics and full screen off. The stored preference reads false even
        // though the default passed here is true, which shows it was written.
        assertEquals(listOf(false, false), listOf(Haptics.on, Fullscreen.enabled))
        assertEquals(false, app.getSharedPreferences("tl_prefs", 0).getBoolean("haptics", true))
        screen.tap("Kiosk-Modus").idle(500)
        assertEquals(true, Kiosk.active)
        assertEquals("on", server.devices.last().kiosk)
        // A second tap leaves kiosk mode, and the server sees the device's kiosk flag go back to
        // off.
        screen.tap("Kiosk-Modus").idle(500)
        assertEquals(listOf(false, "off"), listOf(Kiosk.active, server.devices.last().kiosk))
    }
}
