/*
 * Drives the Orders tab against a PosServer: open tables, today's receipts, and the receipt view
 * in a WebView with print, QR code and business-meal invoice. It also covers full, partial and
 * reopening storno. Most tests start from paid, which orders a coffee and a pils at table 1 and
 * pays cash through AppStore.pay, so bon is the first receipt. The server starts lazily the first
 * time port is read, inside signIn.
 */
package de.quarerix.kasse

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import de.quarerix.kasse.stubs.PosServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Die Jobs des Reiters „Bestellungen“ (offene Tische, Belege, Storno), über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class OrdersJobsTest {
    private val server = PosServer()
    private lateinit var screen: Screen
    private val linde get() = server.seed.tenants[0]
    /**
     * bon is read on each access, so it reflects storno flags written after payment.
     */
    private val bon get() = linde.till.receipts[0]
    private val port by lazy { server.start(0) }

    private fun signIn() = Screen(mapOf("server" to "http://127.0.0.1:$port${PosServer.PATH}")).also { screen = it }
        .waitFor("Einrichtungscode").signInAsAnna()

    /** Anna bestellt an Tisch 1 Kaffee und Pils; bar bezahlt über AppStore.pay (die Zahl-Bildschirme
     *  entstehen anderswo), dann der Reiter „Bestellungen“. */
    private fun paid(): Screen {
        signIn().tap("Tisch 1").waitFor("Neue Bestellung")
            .tap("Kaffee").tap("Kaltgetränke").tap("Pils 0,5 l").tap("Bestellen").waitFor("Bestellt")
        val store = ViewModelProvider(screen.activity)[AppStore::class.java]
        // runBlocking waits for the payment to finish before the screen is driven further.
        runBlocking { store.pay(PayMethod.Cash, null) }
        return screen.tap("Zurück").tap("Bestellungen").waitFor("Bon #1 · Tisch 1 · ")
    }

    /** Öffnet Bon #1. Robolectric lädt keine Seite: die WebView meldet sie hier als geladen wie auf dem Gerät
     *  (sonst dreht der Lade-Zeiger endlos, und Screen.idle lässt die Uhr der App davonlaufen). */
    private fun openBon(): WebView {
        screen.tap("Bon #1 · Tisch 1 · ")
        // Searches the root view of every window for a WebView. firstNotNullOf throws if none is
        // found, so the bon screen must already be open.
        val wv = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.firstNotNullOf { wm.getRootView(it)?.let(::webView) } }
        shadowOf(wv).webViewClient.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        screen.idle()
        return wv
    }

    /**
     * The extra taps run in order on the storno dialog, after the reason Falsch gebucht is chosen.
     */
    private fun storno(vararg taps: String) = paid().also { openBon() }.tap("Stornieren …").tap("Falsch gebucht")
        .also { taps.forEach(it::tap) }

    /**
     * Depth-first: returns the view itself if it is a WebView, otherwise the first WebView found
     * among its children.
     */
    private fun webView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    @After
    fun tearDown() { screen.close(); server.stop() }

    @Test
    fun openBillIsListedAndOpensTheTable() {
        signIn().tap("Tisch 2").waitFor("Neue Bestellung")
            .tap("Kaffee").tap("Bestellen").waitFor("Bestellt").tap("Zurück").tap("Bestellungen").waitFor("Offen · 1")
        screen.waitFor("Noch keine Belege heute.").tap("Tisch 2").waitFor("Offen am Tisch")
        assertTrue(screen.texts().contains("1× Kaffee"))
    }

    @Test
    fun todaysReceiptsAreListed() {
        paid().waitFor("Bezahlt · 1")
        assertTrue(screen.texts().contains("Kein offener Tisch."))
        // 7,00 is the coffee at 2,80 plus the pils at 4,20.
        assertTrue(screen.texts().containsAll(listOf("Bar · Anna", eur(7.0))))
    }

    @Test
    fun receiptScreenShowsTheBonAndTheGuestQrCode() {
        paid()
        val wv = openBon()
        // The receipt page is loaded from the server's host with the receipt token and kasse=1.
        assertEquals("http://127.0.0.1:$port/bon?t=${bon.token}&kasse=1", shadowOf(wv).lastLoadedUrl)
        screen.tap("QR-Code für Gast").waitFor("Gast scannt den Code")
    }

    @Test
    fun printsTheReceipt() {
        paid()
        val before = linde.jobs.count { it.kind == "receipt" }
        openBon()
        screen.tap("Drucken").waitFor("Bon gedruckt")
        assertEquals(before + 1, linde.jobs.count { it.kind == "receipt" })
    }

    @Test
    fun businessMealInvoiceOpensTheStandInsPage() {
        paid().also { openBon() }.tap("Rechnung / Bewirtungsbeleg").type("Name / Firma", "Muster GmbH")
            .type("Anlass der Bewirtung", "Projektbesprechung").type("Bewirtete Personen", "Anna, Ben").tap("Rechnung öffnen")
        screen.idle(500)
        assertEquals("Projektbesprechung", bon.customer!!["anlass"])
        // The invoice opens outside the app, and the started intent carries the invoice URL with
        // the same token.
        assertEquals("http://127.0.0.1:$port/rechnung?t=${bon.token}", shadowOf(screen.activity).nextStartedActivity.dataString)
    }

    @Test
    fun stornoOfTheWholeReceipt() {
        storno("Bon stornieren").waitFor("Storno-Bon #2").waitFor(" · storniert")
        assertTrue(bon.storniert)
        // Storno bon #2 mirrors the 7,00 total with a negative sign.
        assertEquals(-7.0, linde.till.receipts[1].total, 0.001)
    }

    @Test
    fun partialStornoOfOneItem() {
        // „+“ der letzten Position (Pils) einmal: nur das Pils wird storniert
        storno("Nur einzelne Positionen (Teilstorno)", "+", "Teilstorno buchen").waitFor("Teilstorno-Bon #2").waitFor(" · Teil")
        assertTrue(bon.partial && !bon.storniert)
        // Only the single pils comes back, as one line with quantity −1.
        assertEquals(listOf("Pils 0,5 l" to -1), linde.till.receipts[1].items.map { it.name to it.qty })
    }

    @Test
    fun stornoWithReopeningPutsTheItemsBackOnTheTable() {
        // Reopening puts the items back on table 1, so the open count returns to 1.
        storno("Positionen wieder auf den Tisch legen", "Bon stornieren").waitFor("Storno-Bon #2").waitFor("Offen · 1")
        screen.tap("Tisch 1").waitFor("Offen am Tisch")
        assertTrue(screen.texts().containsAll(listOf("1× Kaffee", "1× Pils 0,5 l")))
    }
}
