package de.quarerix.kasse

import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream

/** Minimales HTTP/1.1 für das LAN-Protokoll (eine Anfrage je Verbindung). */
object LanHttp {

    /** Start-Zeile und Header; Header-Namen klein geschrieben. */
    class Head(val first: String, val headers: Map<String, String>)

    /** Liest den Kopf bis zur Leerzeile; `null` bei leerer Verbindung oder über 16 KiB Kopf. */
    fun readHead(inp: InputStream): Head? {
        val lines = ArrayList<String>()
        val line = StringBuilder()
        var n = 0
        while (true) {
            val c = inp.read()
            if (c < 0 || ++n > 16384) return null
            if (c == '\n'.code) {
                if (line.isEmpty()) break
                lines.add(line.toString()); line.setLength(0)
            } else if (c != '\r'.code) line.append(c.toChar())
        }
        if (lines.isEmpty()) return null
        val headers = HashMap<String, String>()
        for (h in lines.drop(1)) {
            val i = h.indexOf(':')
            if (i > 0) headers[h.substring(0, i).trim().lowercase()] = h.substring(i + 1).trim()
        }
        return Head(lines[0], headers)
    }

    fun readBody(inp: InputStream, len: Int): ByteArray =
        ByteArray(len).also { DataInputStream(inp).readFully(it) }

    /** Schreibt eine JSON-Antwort; [hmac] geht als `X-Keksu-Lan` mit. */
    fun writeResponse(out: OutputStream, st: Int, body: ByteArray, hmac: String? = null) {
        val head = "HTTP/1.1 $st ${if (st == 200) "OK" else "Error"}\r\n" +
            "Content-Type: application/json\r\n" +
            "Content-Length: ${body.size}\r\n" +
            (if (hmac != null) "X-Keksu-Lan: $hmac\r\n" else "") +
            "Connection: close\r\n\r\n"
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        out.write(body)
        out.flush()
    }
}
