/*
 * Runs a small HTTP-style server over plain sockets so LAN devices can ping, push journal entries
 * and pull entries by sequence. start binds the socket and starts an accept loop, which hands each
 * connection to its own daemon thread. serve reads the request head and body through LanHttp and
 * passes them to handle, which checks the signature first and then routes. serve then signs
 * handle's response whenever a non-empty secret is configured. The socket is the only mutable
 * server state, while the journal is shared by every connection thread.
 */
package de.quarerix.kasse

import java.io.BufferedInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket

/**
 * LAN-Hub-Server. Lauscht auf [bind]:[port] (Standard: alle Interfaces, 8723),
 * nimmt signierte LAN-Anfragen entgegen, hängt erlaubte Einträge ans [journal]
 * und meldet neue Einträge fremder Geräte über [onNew].
 *
 * Endpunkte:
 *   GET  /lan/ping  -> { ok, hub_device_id, date, seq }
 *   POST /lan/push  -> { ok, seq, accepted }
 *   GET  /lan/pull  -> { ok, seq, entries: [...journal.since(since-Param)] }
 *
 * Sicherheit: nur signierte Requests mit passendem Datum und frischem Zeitstempel werden akzeptiert.
 */
internal class LanHubServer(
    val journal: LanJournal,
    private val auth: () -> LanAuthCfg?,
    private val onNew: (List<LanEntry>) -> Unit,
    private val port: Int = LanInfo.DEFAULT_PORT,
    private val bind: InetAddress? = null,
) {
    /**
     * Volatile so that running and localPort, read from other threads, see the latest start or
     * stop; start and stop themselves are synchronized.
     */
    @Volatile private var sock: ServerSocket? = null
    val running: Boolean get() = sock != null && sock?.isClosed == false
    val localPort: Int get() = sock?.localPort ?: -1

    @Synchronized
    @Throws(java.io.IOException::class)
    fun start() {
        // A second start while the socket is open does nothing; after stop, sock is null and a
        // fresh socket is bound.
        if (running) return
        val s = ServerSocket()
        // reuseAddress has to be set before bind to take effect; it lets a restart rebind the port
        // that was just closed.
        s.reuseAddress = true
        s.bind(InetSocketAddress(bind, port))
        sock = s
        // The loop gets s rather than sock, so it ends as soon as that particular socket is
        // closed.
        Thread({ loop(s) }, "keksu-lan-hub").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        // Closing the socket makes the blocked accept in loop throw, and loop then breaks out.
        try { sock?.close() } catch (e: Exception) { }
        sock = null
    }

    private fun loop(s: ServerSocket) {
        while (!s.isClosed) {
            val c = try { s.accept() } catch (e: java.io.IOException) { break }
            Thread({ serve(c) }, "keksu-lan-conn").apply { isDaemon = true; start() }
        }
    }

    private fun serve(c: Socket) {
        c.use { sk ->
            try {
                // Any read that waits longer than 10 seconds throws, and the catch below drops the
                // connection.
                sk.soTimeout = 10000
                val input = BufferedInputStream(sk.getInputStream())
                val output = sk.getOutputStream()
                val head = LanHttp.readHead(input) ?: return
                val headers = head.headers
                // For example, "GET /lan/pull?since=3 HTTP/1.1" gives rl[0] = "GET" and rl[1] =
                // "/lan/pull?since=3", with the query still attached.
                val rl = head.first.split(" ")
                if (rl.size < 2) {
                    LanHttp.writeResponse(output, 400, err("bad request")); return
                }
                // A missing or non-numeric content-length counts as 0; anything above 1 MiB is
                // rejected before the body is read.
                val len = headers["content-length"]?.toIntOrNull() ?: 0
                if (len < 0 || len > 1_048_576) { LanHttp.writeResponse(output, 413, err("too large")); return }
                val body = LanHttp.readBody(input, len)
                val (st, resp) = handle(rl[0], rl[1], headers, body)
                // The response signature uses the request's timestamp, or "" if there is none, so
                // error replies such as 401 are signed too.
                val cfg = auth()?.takeIf { it.secret.isNotEmpty() }
                val hmac = cfg?.let {
                    val ts = headers["X-Keksu-Lan-Ts".lowercase()] ?: ""
                    LanAuth.signResponse(it.secret, rl[1], ts, resp)
                }
                LanHttp.writeResponse(output, st, resp, hmac)
            } catch (e: Exception) { /* Pipe/I-O: Verbindung verwerfen */ }
        }
    }

    private fun err(m: String): ByteArray = LanJson.gson.toJson(mapOf("ok" to false, "error" to m)).toByteArray(Charsets.UTF_8)
    private fun json(st: Int, o: Any?) = st to LanJson.gson.toJson(o).toByteArray(Charsets.UTF_8)

    /** Route + Antwort (ohne Antwort-Signatur). */
    @Throws(java.io.UnsupportedEncodingException::class)
    fun handle(method: String, path: String, headers: Map<String, String>, body: ByteArray): Pair<Int, ByteArray> {
        // Repeated here because handle is public and can be called without serve's length check.
        if (body.size > 1_048_576) return 413 to err("too large")
        val cfg = auth()
        val sig = headers["X-Keksu-Lan".lowercase()]
        val ts = headers["X-Keksu-Lan-Ts".lowercase()]
        // The date header must equal cfg.date exactly, and the signature covers the method, the
        // full path including the query, and the body.
        val ok = cfg != null && cfg.secret.isNotEmpty() && headers["X-Keksu-Lan-Date".lowercase()] == cfg.date &&
            sig != null && ts != null && LanAuth.tsFresh(ts) &&
            LanAuth.verify(cfg.secret, method, path, body, sig, ts)
        if (!ok) return 401 to err("unauthorized")
        val pa = path.substringBefore('?')
        val qs = path.substringAfter('?', "")
        val m = method.uppercase()

        if (m == "GET" && pa == "/lan/ping") {
            // cfg!! cannot fail here, because ok is only true when cfg is non-null.
            return json(200, LanPing(ok = true, hub_device_id = cfg!!.hubDeviceId, date = cfg.date, seq = journal.seq))
        }
        if (m == "POST" && pa == "/lan/push") {
            val req = try { LanJson.gson.fromJson(String(body, Charsets.UTF_8), LanPushBody::class.java) } catch (e: Exception) { null }
                ?: return 400 to err("bad json")
            // Nur erlaubte Aktionen ins Journal übernehmen.
            val fresh = (req.entries ?: emptyList()).filter { it.action in ALLOWED_ACTIONS }
            val added = journal.append(fresh)
            // Entries carrying the hub's own device id are stored but not reported through onNew.
            val newFromPhones = added.added.filter { it.device_id != cfg!!.hubDeviceId }
            if (newFromPhones.isNotEmpty()) {
                // A failing callback is swallowed, so the push is still answered with 200.
                try { onNew(newFromPhones) } catch (e: Exception) { }
            }
            return json(200, LanPushResponse(ok = true, seq = added.seq, accepted = added.accepted))
        }
        if (m == "GET" && pa == "/lan/pull") {
            // For example, "since=5&x=1" yields 5; a missing or non-numeric value falls back to 0,
            // so the pull returns everything since 0.
            val since = qs.split('&').firstOrNull { it.startsWith("since=") }
                ?.substring("since=".length)
                ?.let { java.net.URLDecoder.decode(it, "UTF-8") }
                ?.toIntOrNull() ?: 0
            val r = journal.since(since)
            return json(200, LanPullResponse(ok = true, seq = r.second, entries = r.first))
        }
        // A known path called with the wrong method gets 405; any other path gets 404.
        if (pa == "/lan/ping" || pa == "/lan/push" || pa == "/lan/pull") return 405 to err("method")
        return 404 to err("not found")
    }

    companion object {
        /** Nur diese Aktionen werden vom Hub ins Journal akzeptiert. */
        val ALLOWED_ACTIONS = setOf("order", "pay", "counter_pay")
    }
}
