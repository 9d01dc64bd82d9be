/*
 * Drives the order screen through the real UI against a PosServer: adding items with extras, open
 * prices and notes, voiding, moving and merging tables, search, undo, takeaway VAT, counter
 * parking, sold-out marking and interim bills. Each test calls start, which replaces server with
 * one built from the given seed, so a test can change the seed text before the app connects. bill
 * then reads back what the server holds open per table.
 */
package de.quarerix.kasse

import de.quarerix.kasse.stubs.PosServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Die Jobs der Bestellansicht, über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class OrderJobsTest {
    /**
     * This is a var because start swaps in a new PosServer, and tearDown stops whichever one is
     * current.
     */
    private var server = PosServer()
    private lateinit var screen: Screen
    private val linde get() = server.seed.tenants[0]

    /** Angemeldet als Anna; mit [table] gleich an diesem Tisch. */
    private fun start(table: String? = "Tisch 1", seed: String = PosServer.defaultSeed()): Screen {
        server = PosServer(seed)
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}"))
        // signInAsAnna gets Mehr when no table is wanted, otherwise Tisch 1.
        screen.waitFor("Einrichtungscode").signInAsAnna(if (table == null) "Mehr" else "Tisch 1")
        return if (table == null) screen else screen.tap(table).waitFor("Neue Bestellung")
    }

    // Was der Stand-in an einem Tisch offen hat: "2× Kaffee" …
    private fun bill(table: String) = linde.open[table]?.items.orEmpty().map { "${it.qty}× ${it.name}" }

    @After
    fun tearDown() { screen.close(); server.stop() }

    @Test
    fun ordersThreeItemsOneWithAnExtraVoidsOneAndMovesTheTable() {
        start().tap("Kaffee").tap("Cappuccino").waitFor("Hafermilch").tap("Hafermilch").tap("Hinzufügen")
            .tap("Speisen").tap("Hauptgerichte").tap("Käsespätzle").tap("Bestellen").waitFor("Bestellt")
        // An extra is listed after the product name, joined with a plus sign.
        assertEquals(listOf("1× Kaffee", "1× Cappuccino + Hafermilch", "1× Käsespätzle"), bill("1"))
        assertTrue(linde.jobs.any { it.kind == "kitchen" })

        screen.waitFor("Offen am Tisch").tap("Position stornieren").tap("Falsch gebucht").tap("Stornieren").waitFor("Storniert")
        assertEquals(listOf("1× Kaffee", "1× Cappuccino + Hafermilch"), bill("1"))

        screen.tap("Wechseln").tap("Tisch 4").waitFor("Umgebucht auf Tisch 4").tap("Zurück").waitFor("Tische")
        assertEquals(setOf("4"), linde.open.keys)
        // The table list shows the moved table with its total. Only the coffee and the cappuccino
        // with oat milk remain after the void.
        assertTrue(screen.texts().any { it.startsWith("offen · 6,70") })
    }

    @Test
    fun movingOntoAnOpenTableMergesAfterAsking() {
        start("Tisch 2").tap("Kaltgetränke").tap("Pils 0,5 l").tap("Bestellen").waitFor("Bestellt").tap("Zurück")
        screen.tap("Tisch 1").tap("Kaffee").tap("Bestellen").waitFor("Bestellt")
            .tap("Wechseln").tap("Tisch 2").waitFor("zusammenlegen?").tap("Zusammenlegen").waitFor("Zusammengelegt auf Tisch 2")
        assertEquals(setOf("2"), linde.open.keys)
        // Merging keeps table 2's items first and appends the moved coffee.
        assertEquals(listOf("1× Pils 0,5 l", "1× Kaffee"), bill("2"))
    }

    @Test
    fun searchFindsItemsAcrossTabs() {
        start().tap("Suchen").type("Artikel suchen", "schorle").waitFor("Getränke › Kaltgetränke").tap("Apfelschorle 0,4 l")
        screen.waitFor("1× Apfelschorle 0,4 l").type("schorle", "xyz").waitFor("Nichts gefunden.")
    }

    @Test
    fun openPriceAndKitchenNoteGoIntoTheOrder() {
        start().tap("Speisen").tap("Hauptgerichte").tap("Tagesgericht").type("Preis eingeben", "12,50").tap("Hinzufügen")
        screen.waitFor("1× Tagesgericht").tap("Getränke").tap("Milchkaffee").tap("optional")
            .type("Hinweis für die Küche", "ohne Zucker").tap("Hinzufügen").waitFor("ohne Zucker")
        screen.tap("Bestellen").waitFor("Bestellt")
        // The typed 12,50 becomes unit 12.5, while the milk coffee keeps its menu price of 3.9.
        assertEquals(listOf(12.5, 3.9), linde.open["1"]!!.items.map { it.unit })
        assertEquals("ohne Zucker", linde.open["1"]!!.items[1].memo)
    }

    @Test
    fun quantityChangesAndARemovedLineComesBackWithUndo() {
        start().tap("Kaffee").tap("Kaffee").waitFor("2× Kaffee").tap("+1").waitFor("3× Kaffee")
        screen.tap("Weniger").tap("Weniger").waitFor("1× Kaffee").tap("Entfernen").waitFor("Kaffee entfernt")
        assertTrue(screen.texts().none { it.endsWith("× Kaffee") })
        screen.tap("Rückgängig").waitFor("1× Kaffee")
    }

    @Test
    fun toGoOrderIsBookedAsTakeawayUnderItsOwnNumberAndTheNextTableIsNot() {
        start("To Go").tap("Milchkaffee").tap("Hinzufügen").tap("Bestellen").waitFor("Bestellt")
        screen.waitFor("To Go 1")
        // The same product is booked at 7 % VAT as takeaway and at 19 % at a table.
        assertEquals(7.0, linde.open["To Go 1"]!!.items.single().vat, 0.0)
        screen.tap("Zurück").tap("Tisch 2").tap("Milchkaffee").tap("Hinzufügen").tap("Bestellen").waitFor("Bestellt")
        assertEquals(19.0, linde.open["2"]!!.items.single().vat, 0.0)
    }

    @Test
    fun counterModeParksTheOrderUnderAPickupNumber() {
        // replaceFirst switches only the first mode entry of the seed JSON to counter, before the
        // server is built from it.
        val counter = PosServer.defaultSeed().replaceFirst("\"mode\": \"table\"", "\"mode\": \"counter\"")
        start(null, counter).tap("Kaltgetränke").tap("Pils 0,5 l").tap("Parken").waitFor("Nr. 1 geparkt")
        assertEquals(listOf("1× Pils 0,5 l"), bill("Nr. 1"))
        // The parked Nr. 1 appears under the long title Abholnummer 1.
        screen.tap("Offen · 1").tap("Abholnummer 1").waitFor("Offen am Tisch")
        assertTrue(screen.texts().contains("1× Pils 0,5 l"))
    }

    @Test
    fun soldOutToggleMarksTheItemEverywhere() {
        start().tap("Kaffee", long = true).tap("Ausverkauft").waitFor("Kaffee ist ausverkauft")
        // Kaffee is the first product of the first category of the first menu, and sold_out is
        // stored as 1.
        assertEquals(1, linde.menu[0].cats[0].products[0].sold_out)
        // Tapping a sold-out item only shows a hint, so the cart stays empty.
        screen.waitFor("Ausverkauft").tap("Kaffee").waitFor("gedrückt halten")
        assertTrue(screen.texts().contains("Warenkorb leer"))
    }

    @Test
    fun interimBillIsQueuedForPrinting() {
        start().tap("Kaffee").tap("Bestellen").waitFor("Bestellt").tap("Zwischenrechnung drucken")
        // No message is awaited here, so idle gives the queued job time to reach the server.
        screen.idle(500)
        assertTrue(linde.jobs.any { it.kind == "preview" })
    }
}
