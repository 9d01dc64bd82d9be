/*
 * Checks the ESC/POS byte stream from EscPos.build: the kitchen bon built by AppStore.bonDoc,
 * CP850 text encoding, column fitting per print size, euro formatting, and an offline receipt sent
 * over TCP to a PrinterStandIn. Most assertions search for byte runs with the local has helper
 * rather than comparing whole bons, so bytes around the checked runs are not pinned down.
 */
package de.quarerix.kasse

import de.quarerix.kasse.stubs.PrinterStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ESC/POS-Bons, wie die App sie baut (EscPos, bonDoc) und per TCP druckt (Printer.kt). */
@RunWith(RobolectricTestRunner::class)
class EscPosTest {
    private lateinit var store: AppStore

    /**
     * toByte keeps the low eight bits, so literals above 0x7F such as 0xE1 become the negative
     * bytes Kotlin needs.
     */
    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }
    /**
     * Tries every start offset. If part is longer than the array, the range is empty and the
     * result is false.
     */
    private fun ByteArray.has(part: ByteArray) = (0..size - part.size).any { i -> part.indices.all { this[i + it] == part[it] } }

    @Before
    fun setUp() {
        ApiClient.BASE = "http://127.0.0.1:9/api/pos"   // kein Server nötig
        store = AppStore(RuntimeEnvironment.getApplication())
    }

    @Test
    fun kitchenBonCarriesAlignmentSizesBoldAndEndsWithTheCut() {
        val items = listOf(PrintItem("Käsespätzle", 2, 9.5, 19.0, 7.0, "ohne Zwiebeln", listOf("Speck"), "p1"))
        val doc = store.bonDoc(BonLayout.FALLBACK, "4", true, "counter", "Anna", 17, "Küche", items)
        // Width 42 is the column count at normal size. cut = true makes the stream end with feed
        // and cut, as checked below.
        val b = EscPos.build(doc, 42, cut = true)
        assertArrayEquals(bytes(0x1B, 0x40), b.copyOf(2))                                   // ESC @
        // Tisch: mittig, fett, dreifach groß, danach zurückgesetzt.
        assertTrue(b.has(bytes(0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x22) + EscPos.encode("TISCH 4\n")
            + bytes(0x1B, 0x45, 0, 0x1D, 0x21, 0)))
        // Position doppelt groß, links; Kommentar fett in normaler Größe.
        assertTrue(b.has(bytes(0x1B, 0x61, 0, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11) + bytes(0x32, 0x78, 0x20, 0x4B, 0x84)))
        assertTrue(b.has(bytes(0x1B, 0x61, 0, 0x1B, 0x45, 1) + EscPos.encode("   » ohne Zwiebeln\n")))
        assertTrue(b.has(EscPos.encode("ZUM MITNEHMEN\n")))
        assertArrayEquals(bytes(0x1B, 0x64, 4, 0x1D, 0x56, 1), b.copyOfRange(b.size - 6, b.size))   // Vorschub + Schnitt
        assertTrue(EscPos.build(doc, 42, cut = false).let { it.copyOfRange(it.size - 3, it.size) }.contentEquals(bytes(0x1B, 0x64, 4)))
    }

    @Test
    fun textIsCp850WithEuroAndLinesFitTheWidthOfTheirSize() {
        assertArrayEquals(bytes(0x47, 0x72, 0x81, 0xE1, 0x65, 0x20, 0xD5, 0x20, 0x2D, 0x20, 0x22, 0x3F),
            EscPos.encode("Grüße € – „✓"))
        // Doppelte Größe halbiert die Spalten: 42 → 21, rechts ausgerichtet.
        val b = EscPos.build(listOf(EscPos.Line.Kv("SUMME", "12,50 EUR", big = true),
            EscPos.Line.Text("Vielen Dank für Ihren Besuch heute", 'r', size = 2)), 42, cut = false)
        // Worked example: at double size the width is 42 / 2 = 21, and SUMME (5) plus 7 spaces
        // plus 12,50 EUR (9) is exactly 21 columns.
        assertTrue(b.has(EscPos.encode("SUMME       12,50 EUR\n")))
        // Size-2 text wraps at word boundaries to 21 columns: Vielen Dank für Ihren is 21
        // characters, so Besuch heute moves to a second line.
        assertTrue(b.has(bytes(0x1B, 0x61, 2, 0x1D, 0x21, 0x11) + EscPos.encode("Vielen Dank für Ihren\nBesuch heute\n")))
        assertEquals("1234,50", EscPos.eur(1234.5))
        // As a double, 0.1 + 0.2 is not exactly 0.3, and formatting rounds it to two decimals.
        assertEquals("0,30", EscPos.eur(0.1 + 0.2))
        assertEquals("-2,00", EscPos.eur(-2.0))
    }

    @Test
    fun offlineReceiptReachesThePrinterOverTcpWithAmountsAndDrawer() = runBlocking {
        val printer = PrinterStandIn()
        val port = printer.start(0)
        try {
            store.tenant = TenantInfo(name = "Gästehaus Linde")
            store.setPrinters(listOf(PrinterInfo(1, "Theke", "127.0.0.1", port, drawer = true, print_receipts = true)))
            val items = listOf(
                PrintItem("Schnitzel", 2, 12.9, 25.8, 19.0, "", emptyList(), "p1"),
                PrintItem("Apfelschorle", 1, 3.5, 3.5, 7.0, "", emptyList(), "p2"))
            assertEquals(1, store.offlinePrintReceipt("4", items, tip = 0.0, cash = true))
            val lines = printer.await(1).single().lines()
            assertEquals("Gästehaus Linde", lines[0])
            assertTrue(lines.contains("2x Schnitzel" + " ".repeat(23) + "25,80 A"))
            assertTrue(lines.contains("     à 12,90"))
            assertTrue(lines.contains("SUMME       29,30 EUR"))
            // Worked example: 25,80 gross at 19 % gives 25,80 / 1,19 = 21,68 net and 4,12 tax. B
            // does the same for 3,50 at 7 %, giving 3,27 and 0,23. Both rows fill 42 columns.
            assertTrue(lines.contains("A = 19 %" + " ".repeat(9) + "   21,68    4,12    25,80"))
            assertTrue(lines.contains("B = 7 %" + " ".repeat(10) + "    3,27    0,23     3,50"))
            // Bar bezahlt: nach dem Schnitt öffnet die Schublade.
            val b = printer.bons.single()
            assertArrayEquals(bytes(0x1D, 0x56, 1, 0x1B, 0x70, 0, 0x19, 0xFA), b.copyOfRange(b.size - 8, b.size))
        } finally { printer.stop() }
    }
}
