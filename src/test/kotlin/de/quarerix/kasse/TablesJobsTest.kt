package de.quarerix.kasse

import android.graphics.Bitmap
import android.graphics.Canvas
import de.quarerix.kasse.stubs.PosServer
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Die Jobs des Reiters „Tische“ (Liste und Saalplan), über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TablesJobsTest {
    private val server = PosServer()
    private lateinit var screen: Screen

    @Before
    fun signInAsAnna() {
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}")).waitFor("Einrichtungscode")
            .tap("Betriebs-Zugang").type("Benutzername", "wirt@example.com").type("Passwort", "linde2024")
            .tap("Anmelden").waitFor("Betrieb wählen").tap("Gasthaus Zur Linde").waitFor("Anna").tap("Anna")
        "1234".forEach { screen.tap(it.toString()) }
        screen.waitFor("Tisch 1")
    }

    @After
    fun tearDown() { screen.close(); server.stop() }

    @Test
    fun longPressOnAListedTableOpensItsActionSheet() {
        screen.longPressAt(screen.center("Tisch 4")).waitFor("Zwischenrechnung drucken")
        screen.tap("Öffnen").waitFor("Zurück")
        assertTrue("Tisch 4" in screen.texts())
    }

    @Test
    fun planDrawsTheRoomAndTapOpensATableLongPressItsSheet() {
        screen.tap("Plan")
        val texts = screen.texts()
        assertTrue(texts.containsAll(listOf("1", "2", "3", "4", "5")))
        assertFalse("10" in texts)
        assertTrue("Tresen" in texts)
        // Die Platte von Tisch 3 ist gezeichnet: braun (Holz) neben der Beschriftung.
        val c = screen.center("3")
        val v = screen.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // Drawing the decor view into an ARGB_8888 bitmap gives the rendered frame; the sample
        // sits 30 px left of the label's centre, on the table top rather than on the digit.
        val px = bmp.getPixel(c.x.toInt() - 30, c.y.toInt())
        val (r, g, b) = Triple(px shr 16 and 255, px shr 8 and 255, px and 255)
        // Brown here means red in 70..140 and red > green > blue; for example 0x8B5A2B gives 139,
        // 90, 43 and passes, while grey 0x808080 fails because its channels are equal.
        assertTrue("Pixel %06x".format(px and 0xFFFFFF), r in 70..140 && r > g && g > b)

        screen.tapAt(screen.center("3")).waitFor("Zurück")
        assertTrue("Tisch 3" in screen.texts())
        screen.tap("Zurück").longPressAt(screen.center("2")).waitFor("Zwischenrechnung drucken")
        assertTrue("Tisch 2" in screen.texts())
        screen.tap("Terrasse").waitFor("11")
    }
}
