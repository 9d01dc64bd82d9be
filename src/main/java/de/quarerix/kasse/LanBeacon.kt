package de.quarerix.kasse

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress

/**
 * UDP-Bake des Hubs auf [LanDiscovery.PORT]: beantwortet `KEKSU-HUB?` mit der
 * signierten Antwort aus [LanDiscovery.replyFor], solange gültige Hub-Daten vorliegen.
 */
class LanBeacon(
    ctx: Context,
    private val authProvider: () -> LanAuthCfg?,
    private val hubPort: () -> Int,
    private val bind: java.net.InetAddress? = null,
) {
    private val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    @Volatile private var sock: DatagramSocket? = null
    // Ohne Multicast-Lock verwerfen manche Geräte Broadcasts im WLAN.
    private var lock: WifiManager.MulticastLock? = null
    val running: Boolean get() = sock?.isClosed == false

    @Synchronized
    fun start() {
        if (running) return
        val s = DatagramSocket(null)
        s.reuseAddress = true
        s.bind(InetSocketAddress(bind, LanDiscovery.PORT))
        sock = s
        lock = wifi?.createMulticastLock("keksu-lan")?.apply { setReferenceCounted(false); acquire() }
        Thread({ loop(s) }, "keksu-lan-beacon").apply { isDaemon = true; start() }
    }

    @Synchronized
    fun stop() {
        sock?.close(); sock = null
        lock?.release(); lock = null
    }

    private fun loop(s: DatagramSocket) {
        val buf = ByteArray(512)
        while (!s.isClosed) {
            val dp = DatagramPacket(buf, buf.size)
            // close() in stop lässt receive werfen und beendet die Schleife.
            try { s.receive(dp) } catch (e: Exception) { break }
            if (String(dp.data, 0, dp.length).trim() != LanDiscovery.QUERY) continue
            val cfg = authProvider()?.takeIf { it.secret.isNotEmpty() } ?: continue
            val r = LanDiscovery.replyFor(cfg.secret, cfg.hubDeviceId, hubPort()).toByteArray()
            try { s.send(DatagramPacket(r, r.size, dp.socketAddress)) } catch (e: Exception) { }
        }
    }
}
