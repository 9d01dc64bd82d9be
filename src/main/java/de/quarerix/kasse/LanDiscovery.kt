/*
 * Finds the hub on the LAN over UDP. `find` sends `QUERY` to broadcast addresses and waits for a
 * reply that `parse` accepts. `parse` accepts only a reply that has the expected hub id, a port
 * from 1 to 65535 and a timestamp within `MAX_SKEW` seconds, and whose signature verifies.
 * `replyFor` builds that reply on the hub side. Both sides sign and check with `LanAuth`, using
 * the method "HUB", the path "deviceId/port" and an empty body.
 */
package de.quarerix.kasse

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Collections
import kotlin.math.abs

/**
 * UDP-Discovery des Hubs.
 *
 * Antwort: `KEKSU-HUB <hubDeviceId> <port> <ts> <mac>`.
 * Nur die so signierte Antwort gewinnt einen Port.
 */
object LanDiscovery {

    const val PORT = 8724
    const val QUERY = "KEKSU-HUB?"
    const val MAX_SKEW = 300L

    fun replyFor(secret: String, deviceId: Int, port: Int, ts: Long = System.currentTimeMillis() / 1000L): String {
        val sig = LanAuth.sign(secret, "HUB", "$deviceId/$port", ByteArray(0), ts.toString())
        return "KEKSU-HUB $deviceId $port $ts $sig"
    }

    /** Prüft eine Antwort; `null`, wenn sie nicht von diesem Hub stammt. */
    fun parse(reply: String, secret: String, hubDeviceId: Int, now: Long = System.currentTimeMillis() / 1000L): Int? {
        val p = reply.trim().split(' ')
        if (p.size != 5 || p[0] != "KEKSU-HUB") return null
        val dev = p[1].toIntOrNull() ?: return null
        val port = p[2].toIntOrNull() ?: return null
        val ts = p[3].toLongOrNull() ?: return null
        // With now=1000, a ts of 1200 gives a skew of 200 and passes, while a ts of 1400 gives 400
        // and is rejected.
        if (dev != hubDeviceId || abs(now - ts) > MAX_SKEW || port !in 1..65535) return null
        if (!LanAuth.verify(secret, "HUB", "$dev/$port", ByteArray(0), p[4], ts.toString())) return null
        return port
    }

    /**
     * Fragt das Netzwerk und liefert `(host, port)` des Hubs oder `null`.
     * [targets] ersetzt, falls gesetzt, die Broadcast-Adressen.
     */
    fun find(
        secret: String,
        hubDeviceId: Int,
        timeoutMs: Int = 1500,
        targets: List<InetSocketAddress>? = null,
    ): Pair<String, Int>? {
        // If there is no secret or no positive hub id, discovery returns null without sending
        // anything.
        if (secret.isEmpty() || hubDeviceId <= 0) return null
        DatagramSocket().use { sock ->
            sock.broadcast = true
            sock.soTimeout = timeoutMs
            val query = QUERY.toByteArray()
            for (t in targets ?: broadcastTargets()) {
                // Send failures are ignored for each target, so one unusable address does not stop
                // the others.
                try { sock.send(DatagramPacket(query, query.size, t)) } catch (_: Exception) {}
            }
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(512)
            while (System.currentTimeMillis() < deadline) {
                val dp = DatagramPacket(buf, buf.size)
                // A receive that waits `timeoutMs` without data ends the whole search with null,
                // as does any other receive error.
                try { sock.receive(dp) } catch (_: SocketTimeoutException) { return null } catch (_: Exception) { return null }
                val payload = String(dp.data, 0, dp.length)
                // Nur signierte Antworten von lokalen Adressen zählen.
                val port = parse(payload, secret, hubDeviceId) ?: continue
                val addr = dp.address ?: continue
                val host = addr.hostAddress ?: continue
                if (!LanNet.isLocal(host)) continue
                return host to port
            }
        }
        return null
    }

    /** global 255.255.255.255 + je Schnittstelle die subnetzgenaue Richtung. */
    fun broadcastTargets(): List<InetSocketAddress> {
        // The global broadcast address is added first, so it stays in the list even if listing the
        // interfaces throws.
        val out = mutableListOf(InetSocketAddress("255.255.255.255", PORT))
        return try {
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback) continue
                for (ia in ni.interfaceAddresses) {
                    // Addresses without a broadcast address are skipped, so they add no target.
                    val b = ia.broadcast ?: continue
                    out.add(InetSocketAddress(b, PORT))
                }
            }
            out
        } catch (_: Exception) { out }
    }
}
