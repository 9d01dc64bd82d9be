package de.quarerix.kasse

import de.quarerix.kasse.stubs.PosServer
import de.quarerix.kasse.stubs.PrinterStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Der Start (README): MainActivity unter Robolectric, der POS-Stand-in und der Drucker-Stand-in
 * (-Dprinter=Port, sonst 9100) auf loopback; gestartete Dienste (Druckstation) laufen wie auf dem Gerät.
 * -Dextras="k=v,k=v" gibt Start-Parameter, -Dsteps="schritt;schritt" die Schritte des Nutzers:
 * tap:Text, type:Feld=Wert, back, wait:Text, wait:Millisekunden, print, shot:datei.png;
 * -Dseed=datei.json startet den Stand-in mit anderen Daten.
 * Am Ende stehen die Texte des Bildschirms und die Bons des Drucker-Stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val server = System.getProperty("seed")?.let { PosServer(File(it).readText()) } ?: PosServer()
        val base = "http://127.0.0.1:${server.start(0)}${PosServer.PATH}"
        val extras = mapOf("server" to base) + System.getProperty("extras", "").split(",")
            .filter { "=" in it }.associate { it.substringBefore("=").trim() to it.substringAfter("=") }
        val printer = PrinterStandIn()
        val printerPort = printer.start(Integer.getInteger("printer", 9100))
        // Die Drucker des Seeds auf loopback drucken auf den Drucker-Stand-in, auch mit -Dprinter.
        server.seed.tenants.flatMap { it.printers.map { p -> p.asJsonObject } }.filter { it.get("host").asString.startsWith("127.") }
            .forEach { it.addProperty("port", printerPort) }
        val screen = Screen(extras, services = true).waitFor("", 5)
        for (step in System.getProperty("steps", "").split(";").map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $step")
            val arg = step.substringAfter(":", "")
            try { when (step.substringBefore(":")) {
                "tap" -> screen.tap(arg)
                "type" -> screen.type(arg.substringBefore("="), arg.substringAfter("="))
                "back" -> screen.back()
                "wait" -> arg.toLongOrNull()?.let { screen.idle(it) } ?: screen.waitFor(arg)
                "print" -> println(screen.texts().joinToString("\n"))
                "shot" -> screen.screenshot(File(arg)).also { println("Bild: ${File(arg).absolutePath}") }
                else -> println("? unbekannter Schritt: $step")
            } } catch (e: AssertionError) { println("! ${e.message}") }
        }
        screen.idle(500)
        println("== Bildschirm ==\n" + screen.texts().joinToString("\n"))
        printer.texts.forEach { println("== Drucker-Stand-in: Bon ==\n$it") }
        screen.close()
        server.stop()
        printer.stop()
    }
}
