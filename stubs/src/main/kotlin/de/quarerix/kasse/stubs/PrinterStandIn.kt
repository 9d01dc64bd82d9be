// Stand-in für einen Bondrucker (kein echter Drucker): ein TCP-Empfänger auf 127.0.0.1 wie ein
// Netzwerk-Bondrucker (Raw-TCP, sonst Port 9100). Jede Verbindung ist ein Bon: ihre Bytes werden
// bis zum Ende gelesen und aufbewahrt; als Text ohne ESC/POS-Steuerbefehle, CP850 dekodiert
// (mit € auf 0xD5 wie EscPos.encode, also CP858). Leere Verbindungen (Erreichbarkeits-Probe,
// Suche) zählen nicht als Bon. Antworten (Status, DLE EOT) gibt er keine.
package de.quarerix.kasse.stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.nio.charset.Charset
import java.util.Collections
import kotlin.concurrent.thread

class PrinterStandIn {
    /** Empfangene Bons, je Verbindung die rohen Bytes. */
    val bons: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())
    /** Die Bons als Text. */
    val texts: List<String> get() = synchronized(bons) { bons.map { text(it) } }
    var onBon: ((ByteArray) -> Unit)? = null
    private var server: ServerSocket? = null

    /** Startet auf [port] (0 = freier Port) und liefert den gebundenen Port. */
    @JvmOverloads fun start(port: Int = 0): Int {
        val s = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        server = s
        thread(isDaemon = true, name = "drucker-stand-in") {
            while (true) {
                val c = try { s.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) {
                    val b = try { c.use { it.getInputStream().readBytes() } } catch (_: Exception) { ByteArray(0) }
                    if (b.isNotEmpty()) { bons += b; onBon?.invoke(b) }
                }
            }
        }
        return s.localPort
    }

    fun stop() { server?.close(); server = null }

    /** Wartet bis zu [ms] Millisekunden, bis [n] Bons da sind; liefert deren Texte. */
    fun await(n: Int, ms: Long = 5000): List<String> {
        val end = System.currentTimeMillis() + ms
        while (bons.size < n && System.currentTimeMillis() < end) Thread.sleep(20)
        return texts
    }

    companion object {
        private val cp = Charset.forName("IBM00858")

        /** Bon-Bytes → Text: ESC/GS-Befehle samt Parametern und Steuerzeichen außer LF fallen weg. */
        @JvmStatic fun text(b: ByteArray): String {
            val out = java.io.ByteArrayOutputStream()
            var i = 0
            while (i < b.size) {
                val x = b[i].toInt() and 0xFF
                val cmd = b.getOrNull(i + 1)?.toInt()?.and(0xFF) ?: 0
                i += when (x) {
                    0x1B -> when (cmd.toChar()) { '@' -> 2; 'p' -> 5; else -> 3 }          // ESC @ / ESC p m t1 t2 / ESC x n
                    0x1D -> if (cmd == 'V'.code && (b.getOrNull(i + 2)?.toInt() ?: 0) in 65..66) 4 else 3  // GS V m [n] / GS x n
                    else -> { if (x == 0x0A || x >= 0x20) out.write(x); 1 }
                }
            }
            return String(out.toByteArray(), cp)
        }

        @JvmStatic fun main(args: Array<String>) {
            val p = PrinterStandIn()
            p.onBon = { println("----- Bon (${it.size} Bytes) -----\n" + text(it)) }
            val port = p.start(args.getOrNull(0)?.toInt() ?: 9100)
            println("Drucker-Stand-in läuft: 127.0.0.1:$port")
            Thread.currentThread().join()   // läuft bis Strg+C
        }
    }
}
