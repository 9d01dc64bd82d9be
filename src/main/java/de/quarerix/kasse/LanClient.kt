/*
 * Sends one signed HTTP/1.1 request per call to a hub on the local network over a plain socket,
 * then reads and size-limits the reply and checks the hub's signature on it. `ping`, `push` and
 * `pull` go through `json`, which calls `request`, rejects any status other than 200 and parses
 * the body with `LanJson.gson`. Problems show up as `Failure` with a status code: 0 for a host
 * that is not local, -1 for a 200 reply whose signature fails, otherwise the HTTP status.
 */
package de.quarerix.kasse

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Client für das LAN-Protokoll gegen den Hub.
 * Schlank über java.net.Socket, ein Request = eine
 * Verbindung (`Connection: close`).
 */
internal class LanClient(
    val host: String,
    val port: Int,
    val secret: String,
    val date: String,
    private val connectMs: Int = 2000,
    private val readMs: Int = 4000,
) {

    /**
     * Status + Antwort-Body. Bei 200 ist die Antwortsignatur bereits geprüft —
     * ein Fehlschlag wirft als Status -1, bevor ein Datensatz den Aufrufer
     * erreicht.
     */
    fun request(method: String, path: String, body: ByteArray = ByteArray(0)): Pair<Int, ByteArray> {
        // Nur lokale Hosts werden angesprochen.
        if (!LanNet.isLocal(host)) throw Failure(0)
        // The socket is closed when the block ends, whether it returns or throws, so each call
        // opens and closes its own connection.
        return Socket().use { sock ->
            sock.connect(InetSocketAddress(host, port), connectMs)
            // The read timeout applies to each read, so a hub that stops sending fails after
            // `readMs` instead of blocking forever.
            sock.soTimeout = readMs
            // This timestamp signs the request and is later used again to verify the reply, which
            // ties the reply to this one request.
            val ts = LanAuth.tsNow()
            val sig = LanAuth.sign(secret, method, path, body, ts)
            val m = method.uppercase()
            val head = "$m $path HTTP/1.1\r\n" +
                "Host: $host:$port\r\n" +
                "X-Keksu-Lan: $sig\r\n" +
                "X-Keksu-Lan-Date: $date\r\n" +
                "X-Keksu-Lan-Ts: $ts\r\n" +
                "Content-Type: application/json\r\n" +
                "Content-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n"
            sock.getOutputStream().apply {
                // The header is encoded as single-byte ISO-8859-1, while `Content-Length` counts
                // the raw body bytes written separately below.
                write(head.toByteArray(Charsets.ISO_8859_1))
                write(body)
                flush()
            }
            val inp = BufferedInputStream(sock.inputStream)
            val h = LanHttp.readHead(inp) ?: throw IOException("keine Antwort")
            // For "HTTP/1.1 200 OK" the second token gives 200; a missing or non-numeric token
            // gives 0.
            val status = h.first.split(" ").getOrNull(1)?.toIntOrNull() ?: 0
            val len = h.headers["content-length"]?.toIntOrNull()
            val respBody = if (len != null) {
                // A declared length above `MAX_RESPONSE` is refused before any body byte is read.
                if (len > MAX_RESPONSE) throw IOException("Antwort zu groß")
                LanHttp.readBody(inp, len)
            } else {
                // Ohne Content-Length bis zum EOF lesen — aber begrenzt.
                val buf = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val n = inp.read(chunk)
                    if (n < 0) break
                    buf.write(chunk, 0, n)
                    // The size check runs after each chunk, so the read stops as soon as the total
                    // passes the limit.
                    if (buf.size() > MAX_RESPONSE) throw IOException("Antwort zu groß")
                }
                buf.toByteArray()
            }
            // Only 200 replies are verified; other statuses come back with an unchecked body, and
            // `json` turns them into `Failure`.
            if (status == 200 &&
                !LanAuth.verifyResponse(secret, path, ts, respBody, h.headers["X-Keksu-Lan".lowercase()])
            ) {
                throw Failure(-1)   // fremde Antwort gewinnt keinen Datensatz
            }
            status to respBody
        }
    }

    /** HTTP-Fehler mit Statuscode. */
    class Failure(val status: Int) : IOException("LAN $status")

    private fun <T> json(method: String, path: String, body: ByteArray, type: Class<T>): T {
        val (status, data) = request(method, path, body)
        /**
         * Any status other than 200, including a 0 from an unreadable status line, becomes
         * `Failure` here. An empty body, which Gson parses to null, becomes an IOException
         * instead.
         */
        if (status != 200) throw Failure(status)
        return LanJson.gson.fromJson(String(data, Charsets.UTF_8), type) ?: throw IOException("leere Antwort")
    }

    fun ping(): LanPing = json("GET", "/lan/ping", ByteArray(0), LanPing::class.java)

    fun push(deviceId: Int, entries: List<LanEntry>): LanPushResponse {
        val body = LanJson.gson.toJson(LanPushBody(deviceId, entries)).toByteArray(Charsets.UTF_8)
        return json("POST", "/lan/push", body, LanPushResponse::class.java)
    }

    /**
     * The query string is part of the path, so it is covered by both the request signature and the
     * reply check.
     */
    fun pull(since: Int): LanPullResponse =
        json("GET", "/lan/pull?since=$since", ByteArray(0), LanPullResponse::class.java)

    companion object {
        // 8 * 1024 * 1024 = 8,388,608 bytes, the cap for both the `Content-Length` path and the
        // read-to-EOF path.
        const val MAX_RESPONSE = 8 * 1024 * 1024
    }
}
