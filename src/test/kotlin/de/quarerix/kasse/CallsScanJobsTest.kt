/*
 * Drives the app screens under Robolectric at a fixed landscape tablet size against PosServer,
 * signed in as Anna. Screen finds and taps elements by their visible text. Each test then reads
 * the seeded tenant's data to check what the UI sent: a call marked done, a partial voucher
 * redemption, a stamp card reaching its reward, and a voucher sale booked to a table.
 */
package de.quarerix.kasse

import de.quarerix.kasse.stubs.PosServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Die Jobs der Reiter „Rufe“ und „Gutschein“, über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class CallsScanJobsTest {
    private val server = PosServer()
    private lateinit var screen: Screen
    /**
     * This is the first seeded tenant, whose calls, vouchers, open tables and stamp cards the
     * tests check.
     */
    private val linde get() = server.seed.tenants[0]

    /** Angemeldet als Anna, im Reiter [tab]. */
    private fun start(tab: String = "Gutschein"): Screen {
        // The port returned by start(0) goes into the server URL given to Screen.
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}"))
        return screen.waitFor("Einrichtungscode").signInAsAnna().tap(tab)
    }

    /**
     * Types into the field found by its label text, then taps Prüfen.
     */
    private fun check(code: String) = screen.type("Code eintippen", code).tap("Prüfen")

    /**
     * screen is lateinit, so every test must call start first. The screen is closed before the
     * server stops.
     */
    @After
    fun tearDown() { screen.close(); server.stop() }

    @Test
    fun acknowledgedCallMovesToDone() {
        // Acknowledging the call drops the tab count from 2 to 1.
        start("Rufe · 2").waitFor("möchte zahlen").tap("Erledigt").waitFor("Tisch 5 · möchte zahlen").waitFor("Rufe · 1")
        assertEquals("Anna", linde.calls.single { it.id == "c2" }.done_by)
    }

    @Test
    fun voucherIsRedeemedInPartAndUsedOrUnknownCodesShowTheirMessage() {
        start("Tisch 1").waitFor("Neue Bestellung").tap("Speisen").tap("Hauptgerichte").tap("Käsespätzle")
            .tap("Bestellen").waitFor("Bestellt").tap("Zurück").tap("Gutschein")
        // With 25 in credit, 5 is redeemed on table 1, which has 13.50 open, leaving 20.
        check("gs-linde25").waitFor("Guthaben 25,00").type("Betrag (leer", "5").tap("1 · offen 13,50")
            .tap("Auf Tisch 1 einlösen").waitFor("eingelöst · Rest 20,00")
        // 13.50 minus the 5 voucher line gives 8.5 open on the table.
        assertEquals(8.5, linde.open["1"]!!.items.sumOf { it.qty * it.unit }, 1e-9)
        // The code typed in lower case matches the code stored in upper case.
        assertEquals(20.0, linde.vouchers.single { it.code == "GS-LINDE25" }.rest, 1e-9)
        // Nur die Käsespätzle lassen sich stornieren, die Gutscheinzeile nicht.
        screen.tap("Zurück").tap("Tische").tap("Tisch 1").waitFor("Offen am Tisch")
        assertEquals(1, screen.texts().count { it == "Position stornieren" })
        screen.tap("Zurück").tap("Gutschein")
        check("GS-LEER20").waitFor("Gutschein ist schon verbraucht.").tap("Nochmal scannen")
        check("XX-0000").waitFor("Code nicht gefunden.")
    }

    @Test
    fun stampCardReachesItsRewardWhichIsRedeemed() {
        start()
        // 8 goes to 9, then the tenth stamp wraps the count to 0 and opens a reward, which is then
        // redeemed.
        check("SK-1001").waitFor("Stempelkarte · 8 von 10").tap("+1 Stempel").waitFor("9 von 10")
            .tap("+1 Stempel").waitFor("0 von 10").tap("Prämie einlösen").waitFor("Prämie eingelöst")
        val card = linde.stamp_cards.single { it.code == "SK-1001" }
        assertEquals(listOf(0, 0, 30), listOf(card.progress, card.rewards_open, card.stamps_total))
    }

    @Test
    fun soldVoucherLandsOnTheTableWithItsPdf() {
        start().tap("Gutschein verkaufen").type("Für (Name", "Oma").type("Betrag €", "30").tap("Tisch 2")
            .tap("Auf Tisch buchen").waitFor("auf Tisch 2 gebucht")
        val v = linde.vouchers.last()
        assertEquals(listOf(30.0, "Oma"), listOf(v.amount, v.recipient))
        // The sale is booked as a single item of kind voucher_sale at 30.
        assertEquals(listOf("voucher_sale" to 30.0), linde.open["2"]!!.items.map { it.kind to it.unit })
        screen.waitFor(v.code).tap("Gutschein-PDF öffnen")
        // The started intent's URI ends in the voucher code.
        assertEquals(v.code, shadowOf(screen.activity).nextStartedActivity.data!!.lastPathSegment)
    }
}
