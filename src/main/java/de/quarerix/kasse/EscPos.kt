/*
 * Turns a list of receipt lines into one ESC/POS byte stream and sends raw bytes to a network
 * printer over TCP. build walks the lines, picks a size factor for each, lays out key-value pairs
 * with cols, word-wraps with wrap and maps characters to single bytes with encode, then appends
 * feed, optional cut and optional drawer commands. send and reachable open sockets on the IO
 * dispatcher, and stamp, eur and pad format German-style strings. The only shared state is the
 * read-only cp850 table.
 */
package de.quarerix.kasse

import android.util.Log
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * ESC/POS-Encoder + LAN-Druck.
 * Schriftgrößen 1..3x.
 */
object EscPos {

    /**
     * For Text and Kv, a positive size wins over big, big alone means 2, otherwise 1; build clamps
     * the result to 1..3.
     */
    sealed class Line {
        data class Text(val t: String, val align: Char = 'l', val bold: Boolean = false,
            val big: Boolean = false, val size: Int = 0) : Line()
        data class Kv(val l: String, val r: String, val bold: Boolean = false,
            val big: Boolean = false, val size: Int = 0) : Line()
        object Hr : Line()
    }

    // Unicode -> CP850-Byte (sparse)
    private val cp850 = mapOf<Char, Int>(
        'ä' to 0x84, 'ö' to 0x94, 'ü' to 0x81, 'Ä' to 0x8E, 'Ö' to 0x99, 'Ü' to 0x9A,
        'ß' to 0xE1, '€' to 0xD5, 'é' to 0x82, 'è' to 0x8A, 'ê' to 0x88, 'à' to 0x85,
        'á' to 0xA0, 'â' to 0x83, 'ç' to 0x87, 'ñ' to 0xA4, 'ó' to 0xA2, 'ú' to 0xA3,
        'í' to 0xA1, 'ô' to 0x93, 'û' to 0x96, '°' to 0xF8, '·' to 0xFA, '»' to 0xAF,
        '«' to 0xAE, '§' to 0xF5, '„' to 0x22, '“' to 0x22, '”' to 0x22, '‘' to 0x27,
        '’' to 0x27, '–' to 0x2D, '—' to 0x2D, '…' to 0x2E,
    )

    fun encode(s: String): ByteArray {
        // Emits exactly one byte per UTF-16 char: ASCII passes through, other characters come from
        // cp850, and anything unmapped becomes '?' (0x3F), so a surrogate pair yields two '?'.
        return ByteArray(s.length) { i ->
            val c = s[i]
            if (c.code < 0x80) c.code.toByte() else (cp850[c] ?: 0x3F).toByte()
        }
    }

    /**
     * The right part keeps priority over the left. Example: "Kaffee", "3,50", w=12 gives left
     * limit 7, then 2 spaces, so "Kaffee  3,50" is 12 long. If right alone fills w, the result is
     * w+1 long because at least one space is kept.
     */
    fun cols(left: String, right: String, w: Int): String {
        val r = right.take(w)
        val l = left.take(max(0, w - r.length - 1))
        return l + " ".repeat(max(1, w - l.length - r.length)) + r
    }

    fun build(lines: List<Line>, width: Int = 42, cut: Boolean = true, drawer: Boolean = false): ByteArray {
        val o = ByteArrayOutputStream()
        fun put(b: ByteArray) = o.write(b)
        put(byteArrayOf(0x1B, 0x40))                         // init

        for (ln in lines) {
            // Rules are printed at plain size across the full width, since the previous line's
            // settings were already reset.
            if (ln is Line.Hr) { put(encode("-".repeat(width))); put(byteArrayOf(0x0A)); continue }
            val size = when (ln) {
                is Line.Text -> if (ln.size > 0) ln.size else if (ln.big) 2 else 1
                is Line.Kv -> if (ln.size > 0) ln.size else if (ln.big) 2 else 1
                else -> 1
            }.coerceIn(1, 3)
            // With width 42, size 2 gives 21 columns and size 3 gives 14; the floor of 8 only
            // matters for widths below 24.
            val lineCols = max(8, width / size) // Spalten je Zeile (Groesse 1 = volle Breite)
            val (txt, align, bold) = when (ln) {
                is Line.Text -> Triple(ln.t, ln.align, ln.bold)
                is Line.Kv -> Triple(cols(ln.l, ln.r, lineCols), 'l', ln.bold)
                else -> continue
            }
            val a = when (align) { 'c' -> 1; 'r' -> 2; else -> 0 }
            // Alignment is sent for every line because the reset after each line clears bold and
            // size but not alignment.
            put(byteArrayOf(0x1B, 'a'.code.toByte(), a.toByte()))                 // align
            if (bold) put(byteArrayOf(0x1B, 0x45, 0x01))                          // bold
            when (size) {                                                         // Schriftgroesse
                2 -> put(byteArrayOf(0x1D, 0x21, 0x11))
                3 -> put(byteArrayOf(0x1D, 0x21, 0x22))
            }
            // Embedded newlines start separate paragraphs, each wrapped on its own, and every
            // wrapped piece ends with a line feed.
            for (para in txt.split("\n")) for (part in wrap(para, lineCols)) {
                put(encode(part)); put(byteArrayOf(0x0A))
            }
            put(byteArrayOf(0x1B, 0x45, 0x00, 0x1D, 0x21, 0x00))                  // reset
        }
        put(byteArrayOf(0x1B, 0x64, 0x04))                   // feed
        if (cut) put(byteArrayOf(0x1D, 0x56, 0x01))          // cut
        if (drawer) put(byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())) // drawer
        return o.toByteArray()
    }

    /**
     * Greedy word wrap that hard-splits words longer than w. Example: "abcdefghij kl", w=4 gives
     * "abcd", "efgh", "ij", "kl".
     */
    fun wrap(s: String, w: Int): List<String> {
        if (s.length <= w) return listOf(s)
        val out = ArrayList<String>(); var line = ""
        for (rawWord in s.split(" ")) {
            var word = rawWord
            while (word.length > w) { if (line.isNotEmpty()) { out.add(line); line = "" }
                out.add(word.take(w)); word = word.drop(w) }
            val test = if (line.isEmpty()) word else "$line $word"
            if (test.length <= w) line = test else { out.add(line); line = word }
        }
        if (line.isNotEmpty()) out.add(line)
        // A string longer than w that holds only spaces leaves out empty, so one empty line is
        // returned.
        return if (out.isEmpty()) listOf("") else out
    }

    // ---- LAN-Druck (rohe Daten per TCP) ----
    suspend fun send(data: ByteArray, host: String, port: Int, timeoutMs: Long = 5000): Boolean {
        // Empty hosts and out-of-range ports fail without any network I/O.
        if (host.isEmpty() || port <= 0 || port > 65535) return false
        // The outer limit is 500 ms longer than the connect timeout, so it also bounds the write;
        // when it expires, null becomes false.
        return withTimeoutOrNull(timeoutMs + 500) {
            withContext(Dispatchers.IO) {
                try {
                    Socket().use { s ->
                        // The blocking write ignores the timeout; closing the socket when it fires ends it.
                        val closer = launch { try { awaitCancellation() } finally { s.close() } }
                        try {
                            s.connect(InetSocketAddress(host, port), timeoutMs.toInt())
                            val out = s.getOutputStream(); out.write(data); out.flush()
                        } finally { closer.cancel() }
                    }
                    // True only after write and flush have returned without an exception.
                    true
                } catch (e: Exception) {
                    Log.w("TLPRINT", "$host:$port ${e.message}"); false
                }
            }
        } ?: false
    }

    // Erreichbarkeits-Probe (TCP-Connect, 0 Bytes)
    suspend fun reachable(host: String, port: Int): Boolean {
        // Connects with a fixed 2500 ms timeout and closes again without sending anything.
        if (host.isEmpty() || port <= 0) return false
        return withContext(Dispatchers.IO) {
            try { Socket().use { it.connect(InetSocketAddress(host, port), 2500); true } }
            catch (_: Exception) { false }
        }
    }

    // Druck-Zeitstempel dd.MM.yyyy HH:mm (immer deutsches Locale)
    fun stamp(ms: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(Date(ms))

    // Geldbetrag (deutsches Locale)
    fun eur(v: Double): String = String.format(Locale.GERMANY, "%.2f", v)
    /**
     * Right-aligns by left-padding to w; strings already w or longer are returned unchanged.
     */
    fun pad(s: String, w: Int): String = " ".repeat(max(0, w - s.length)) + s
}
