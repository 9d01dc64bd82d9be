package de.quarerix.kasse

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import de.quarerix.kasse.stubs.PosServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Die Jobs der Bezahl-Ansicht, über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PayJobsTest {
    private var server = PosServer()
    private lateinit var screen: Screen
    /**
     * A getter rather than a stored value, so it reads the first tenant of whichever PosServer
     * order or a test has most recently put into server.
     */
    private val linde get() = server.seed.tenants[0]
    private val receipts get() = linde.till.receipts

    /** Angemeldet als Anna; an Tisch 1 die Artikel [taps] bestellt. */
    private fun order(vararg taps: String, seed: String = PosServer.defaultSeed()): Screen {
        server = PosServer(seed)
        // start(0) returns the port it listens on, and that port goes into the server start extra.
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}"))
        screen.waitFor("Einrichtungscode").signInAsAnna().tap("Tisch 1").waitFor("Neue Bestellung")
        taps.forEach { screen.tap(it) }
        return screen.tap("Bestellen").waitFor("Bestellt")
    }

    // Bezahlt: Dank mit Beleg-QR, dann der Bon.
    private fun paid() = screen.waitFor("Bezahlt — Danke!").tap("Weiter").waitFor("Bon #")

    @After
    fun tearDown() { screen.close(); server.stop() }

    @Test
    fun cashWithTipAmountGivenAndChange() {
        // Two Kaffee at 2,80 € and one Pils at 4,20 € make 9,80 €, which is the total on the pay
        // button.
        order("Kaffee", "Kaffee", "Kaltgetränke", "Pils 0,5 l").tap("Zahlen · 9,80\u00a0€").tap("Bar").waitFor("Gast zahlt")
        // A 10 % tip on 9,80 € is 0,98 €, so the guest owes 10,78 €; with 20 € given, the change
        // is 20 − 10,78 = 9,22 €.
        screen.tap("10 %").waitFor("10,78\u00a0€").type("Gegeben", "20").waitFor("Rückgeld")
        assertTrue(screen.texts().contains("9,22\u00a0€"))
        screen.tap("Bar bezahlen")
        paid().waitFor("Bon #1 · 10,78\u00a0€ (inkl. 0,98\u00a0€ Trinkgeld)").waitFor("TSE-signiert")
        assertEquals(listOf(10.78, 0.98), listOf(receipts.single().total, receipts.single().tip))
        assertEquals("cash", receipts.single().payment_type)
        screen.tap("Nächster Gast").waitFor("Tische")
        // Paying the full amount closes the table, so no open order is left.
        assertTrue(linde.open.isEmpty())
    }

    @Test
    fun manualCardWithAStaffDiscountThatSparesTheDeposit() {
        // Kaffee at 2,80 € plus the bottle deposit make 3,05 €. The 30 % staff discount applies
        // only to the 2,80 € (0,84 €), leaving 3,05 − 0,84 = 2,21 €, so a discount that also
        // covered the deposit would show a different total.
        order("Kaffee", "Kaltgetränke", "Pfand Flasche").tap("Zahlen · 3,05\u00a0€").tap("Mitarbeiter · 30 %").waitFor("2,21\u00a0€")
        screen.tap("Karte manuell (Solo offline o. ä.)").tap("Mit Karte bezahlen")
        paid().waitFor("(Rabatt Mitarbeiter -0,84\u00a0€)")
        val r = receipts.single()
        assertEquals(listOf(2.21, 0.84), listOf(r.total, r.discount))
        assertEquals("card", r.payment_type)
    }

    @Test
    fun customTypeFromKassierenOnTheTablesTab() {
        // A long press on the table in the tables list offers Kassieren, which leads to the pay
        // screen for table 1.
        order("Kaffee").tap("Zurück").waitFor("Tische").tap("Tisch 1", long = true).tap("Kassieren")
        screen.waitFor("Tisch 1 zahlen").tap("Fremdgutschein").tap("Mit Fremdgutschein bezahlen")
        paid()
        assertEquals("ext_voucher", receipts.single().payment_type)
    }

    @Test
    fun splitByItemsThenTheNextGuestPaysTheRest() {
        order("Kaffee", "Kaffee", "Kaltgetränke", "Pils 0,5 l").tap("Zahlen · 9,80\u00a0€").tap("Teilen / Gäste getrennt")
        // Tapping the 2× Kaffee row moves one Kaffee to this guest: 2,80 € is paid here, and 9,80
        // − 2,80 = 7,00 € stays open.
        screen.tap("2× Kaffee").waitFor("Dieser Gast zahlt · 2,80\u00a0€").tap("Weiter").waitFor("Teilrechnung")
        screen.tap("Bar").tap("Bar bezahlen")
        paid().waitFor("Rest offen: 7,00\u00a0€")
        // The remaining open order keeps one unit of each line, so the split lowered the quantity
        // rather than removing the Kaffee line.
        assertEquals(listOf("1× Kaffee", "1× Pils 0,5 l"), linde.open["1"]!!.items.map { "${it.qty}× ${it.name}" })
        screen.tap("Nächster Gast").waitFor("Tisch 1 zahlen").tap("Bar").tap("Bar bezahlen")
        paid().tap("Nächster Gast").waitFor("Tische")
        // One receipt per guest, together adding up to the 9,80 € order.
        assertEquals(listOf(2.8, 7.0), receipts.map { it.total })
        assertTrue(linde.open.isEmpty())
    }

    @Test
    fun splitByAmountLeavesTheRestOpenAndPrintsTheReceiptAgain() {
        order("Speisen", "Hauptgerichte", "Käsespätzle").tap("Zahlen · 13,50\u00a0€").tap("Teilen / Gäste getrennt")
        // A partial amount of 5 € out of 13,50 € leaves 8,50 € open.
        screen.type("Teilbetrag", "5").tap("Weiter").waitFor("Teilrechnung").tap("Bar").tap("Bar bezahlen")
        paid().waitFor("Rest offen: 8,50\u00a0€")
        screen.tap("Drucken").idle(500)
        // Paying queued one receipt job, and Drucken queued a second.
        assertEquals(2, linde.jobs.count { it.kind == "receipt" })
        screen.tap("Zurück zum Tisch").waitFor("offen · 8,50\u00a0€")
    }

    @Test
    fun cardTerminalCancelledThenPaidWithATip() {
        order("Kaffee").tap("Zahlen · 2,80\u00a0€").tap("Kartenleser Tresen").tap("Jetzt mit Karte bezahlen")
        // Cancelling at the terminal goes back to the table's pay screen without booking a
        // receipt.
        screen.waitFor("Bitte Karte am Terminal vorhalten").tap("Abbrechen").waitFor("Tisch 1 zahlen")
        assertTrue(receipts.isEmpty() && linde.open.containsKey("1"))
        // 5 % of 2,80 € is 0,14 €, so the terminal is asked for 2,94 €.
        screen.tap("Kartenleser Tresen").tap("5 %").tap("Jetzt mit Karte bezahlen").waitFor("2,94\u00a0€ am Terminal")
        paid()
        assertEquals(listOf(2.94, 0.14), listOf(receipts.single().total, receipts.single().tip))
        assertEquals("terminal", receipts.single().payment_type)
    }

    @Test
    fun instantTransferShowsItsEpcQrAndIsCancelledThenConfirmed() {
        order("Kaffee").tap("Zahlen · 2,80\u00a0€").tap("Echtzeitüberweisung").tap("Per Echtzeitüberweisung bezahlen")
        // The first attempt uses purpose K1-1, and the retry after cancelling shows K1-2, so each
        // attempt gets a new reference.
        screen.waitFor("Verwendungszweck K1-1").waitFor("DE89 3704 0044 0532 0130 00")
        // Der QR-Code auf dem Bildschirm trägt die Überweisung (EPC: Empfänger, IBAN, Betrag, Zweck).
        val epc = qrOnScreen().lines()
        assertEquals(listOf("BCD", "Linde GmbH", "DE89370400440532013000", "EUR2.80"), listOf(epc[0], epc[5], epc[6], epc[7]))
        screen.tap("Abbrechen").waitFor("Tisch 1 zahlen").tap("Echtzeitüberweisung").tap("Per Echtzeitüberweisung bezahlen")
        screen.waitFor("Verwendungszweck K1-2").tap("Manuell bestätigen").tap("Als bezahlt buchen")
        paid()
        assertEquals("instant", receipts.single().payment_type)
    }

    @Test
    fun counterPaymentPaysTheCartUnderAPickupNumber() {
        // Changing the first "mode": "table" entry of the default seed to counter makes the
        // register sell from a cart without tables.
        val counter = PosServer.defaultSeed().replaceFirst("\"mode\": \"table\"", "\"mode\": \"counter\"")
        server = PosServer(counter)
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}"))
        // With no tables, sign-in waits for the Mehr tab instead of Tisch 1.
        screen.waitFor("Einrichtungscode").signInAsAnna("Mehr").tap("Kaltgetränke").tap("Pils 0,5 l").tap("Zahlen · 4,20\u00a0€")
        screen.tap("Bar").tap("Bar bezahlen")
        paid().waitFor("Abholnummer")
        // A counter sale stores its pickup number in the field that otherwise holds the table.
        assertEquals(listOf("Nr. 1", "cash"), listOf(receipts.single().tisch, receipts.single().payment_type))
        screen.tap("Nächster Gast").waitFor("Warenkorb leer")
        assertTrue(linde.open.isEmpty())
    }

    // Liest den QR-Code aus dem gezeichneten Fenster.
    private fun qrOnScreen(): String {
        // Draws the whole decor view into an ARGB bitmap the size of the window.
        val v = screen.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Turns the pixels into luminance, binarises them for ZXing's QR reader and returns the
        // decoded text; decode throws if it finds no QR code.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }
}
