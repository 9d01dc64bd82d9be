/*
 * Finds network printers by running mDNS discovery and a TCP port 9100 sweep of the own /24 in
 * parallel, both feeding one deduplicating report callback. search starts both as child coroutines
 * and returns once both have finished. The mDNS side listens for a fixed window under a multicast
 * lock and resolves found services one at a time. The sweep keeps at most 48 connects in flight
 * and reports progress after every probed address.
 */
package de.quarerix.kasse

import android.content.Context
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.withPermit
import kotlin.coroutines.resume

/**
 * Findet Drucker im lokalen Netzwerk:
 *  1. mDNS/DNS-SD – sucht ueber NsdManager nach den Service-Typen in [TYPES].
 *  2. Subnetz-Scan – verbindet TCP 9100 auf alle Hosts des lokalen /24 und
 *     ermittelt zu jedem Treffer den Namen per Reverse-DNS.
 */
object PrinterFinder {

    /** mDNS-Service-Typen, nach denen gesucht wird. */
    private val TYPES = listOf(
        "_pdl-datastream._tcp.",  // Rohdatenstrom
        "_printer._tcp.",         // LPD
        "_ipp._tcp.",             // IPP (gemeldet wird trotzdem Port 9100)
    )

    /** Eigene IPv4-Adresse im aktiven Netzwerk, oder null. */
    fun localAddress(ctx: Context): Inet4Address? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork ?: return null
        val lp = cm.getLinkProperties(net) ?: return null
        // Takes the first non-loopback IPv4 link address of the active network; null when there is
        // no active network, no link properties or no such address.
        return lp.linkAddresses
            .firstOrNull { it.address is Inet4Address && !it.address.isLoopbackAddress }
            ?.address as? Inet4Address
    }

    /**
     * Sucht per mDNS und Subnetz-Scan parallel nach Druckern und meldet jeden neuen
     * Host ueber [onFound]; ein bereits gemeldeter Host wird erneut gemeldet, wenn er
     * erst jetzt einen Namen hat. [onProgress] erhaelt den Fortschritt des Scans.
     */
    suspend fun search(ctx: Context, onFound: (FoundPrinter) -> Unit, onProgress: (Int, Int) -> Unit = { _, _ -> }) =
        coroutineScope {
            val seen = Collections.synchronizedMap(LinkedHashMap<String, FoundPrinter>())
            val report: (FoundPrinter) -> Unit = { p -> synchronized(seen) {
                val prev = seen[p.host]
                if (prev == null || (prev.name == null && p.name != null)) {
                    seen[p.host] = p
                    onFound(p)
                }
            } }
            // mDNS always gets 4500 ms of listening, independent of how long the sweep takes.
            val mdns = launch { mdns(ctx, 4500, report) }
            val scan = launch { scan(ctx, report, onProgress) }
            // search returns only after the slower of the two finishes; a failure in either
            // cancels the other through coroutineScope.
            mdns.join(); scan.join()
        }

    // --- mDNS -----------------------------------------------------------------

    private suspend fun mdns(ctx: Context, ms: Long, add: (FoundPrinter) -> Unit): Unit =
        withContext(Dispatchers.IO) {
            // Without the NSD service only the subnet sweep contributes results.
            val nsd = ctx.getSystemService(Context.NSD_SERVICE) as? NsdManager ?: return@withContext
            // Multicast-Lock fuer den mDNS-Empfang; Fehler dabei werden ignoriert.
            val wifi = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
            val mcLock = try {
                // Reference counting is off so the single release in finally frees the lock; a
                // failed acquire leaves mcLock null and discovery runs without it.
                wifi?.createMulticastLock("tl-printer-find")?.apply { setReferenceCounted(false); acquire() }
            } catch (_: Exception) { null }
            // Auflösungen nacheinander ausführen.
            val resolveLock = Mutex()
            // One listener per type, index-aligned with TYPES, because discovery is started and
            // stopped per listener instance.
            val listeners = TYPES.map { type ->
                object : NsdManager.DiscoveryListener {
                    override fun onDiscoveryStarted(t: String) {}
                    override fun onStartDiscoveryFailed(t: String, c: Int) {}
                    override fun onStopDiscoveryFailed(t: String, c: Int) {}
                    override fun onDiscoveryStopped(t: String) {}
                    override fun onServiceLost(s: NsdServiceInfo) {}
                    override fun onServiceFound(s: NsdServiceInfo) {
                        @Suppress("DEPRECATION")
                        launch { resolveLock.withLock {
                            // Each resolve is capped at 3000 ms; on timeout the mutex passes to
                            // the next queued service.
                            withTimeoutOrNull(3000) {
                                // Every resume is guarded by isActive because the timeout may
                                // already have cancelled the continuation before a callback
                                // arrives.
                                suspendCancellableCoroutine { c ->
                                    try {
                                        nsd.resolveService(s, object : NsdManager.ResolveListener {
                                            override fun onResolveFailed(si: NsdServiceInfo, code: Int) {
                                                if (c.isActive) c.resume(Unit)
                                            }
                                            // Only IPv4 hosts are kept, reported on port 9100
                                            // whatever port the service advertised, named by the
                                            // mDNS service name.
                                            override fun onServiceResolved(si: NsdServiceInfo) {
                                                (si.host as? Inet4Address)?.hostAddress?.let { ip ->
                                                    add(FoundPrinter(ip, 9100, si.serviceName, "mdns"))
                                                }
                                                if (c.isActive) c.resume(Unit)
                                            }
                                        })
                                    } catch (e: Exception) { if (c.isActive) c.resume(Unit) }
                                }
                            } ?: Unit
                        } }
                    }
                }
            }
            try {
                // A start failure for one type is swallowed so the remaining types still run.
                TYPES.forEachIndexed { i, t -> try { nsd.discoverServices(t, NsdManager.PROTOCOL_DNS_SD, listeners[i]) } catch (_: Exception) {} }
                // Resolves launched during this window are children of withContext, so they keep
                // running after discovery stops and mdns waits for them.
                delay(ms)
            } finally {
                // Also runs on cancellation; errors from stopping, such as for listeners whose
                // start failed, are ignored.
                listeners.forEach { l -> try { nsd.stopServiceDiscovery(l) } catch (_: Exception) {} }
                try { mcLock?.release() } catch (_: Exception) {}
            }
        }

    // --- Subnetz-Scan ----------------------------------------------------------

    private suspend fun scan(ctx: Context, add: (FoundPrinter) -> Unit, onProgress: (Int, Int) -> Unit): Unit =
        withContext(Dispatchers.IO) {
            // Ohne eigene Adresse im Netz (alles auf einem Rechner) wird loopback 127.0.0.1–254 abgesucht.
            val me = localAddress(ctx) ?: InetAddress.getByName("127.0.0.0") as Inet4Address
            val o = me.address.map { it.toInt() and 0xFF }
            val prefix = "${o[0]}.${o[1]}.${o[2]}."
            val targets = (1..254).filter { it != o[3] }.map { prefix + it }
            var done = 0
            // With a 450 ms connect timeout, 253 silent hosts take six rounds of 48, roughly 2.7
            // s.
            val sem = Semaphore(48)
            targets.map { ip -> async {
                sem.withPermit {
                    val open = try {
                        // An accepted connection within 450 ms is the only test; use closes the
                        // socket right away.
                        Socket().use { s -> s.connect(InetSocketAddress(ip, 9100), 450) }
                        true
                    } catch (_: Exception) { false }
                    if (open) {
                        // The lookup runs apart, so the 1.5 s wait ends even while it blocks.
                        val name = CoroutineScope(Dispatchers.IO).async {
                            try {
                                // canonicalHostName falls back to the IP text when no name
                                // resolves, which is mapped to null so the host is reported
                                // unnamed.
                                InetAddress.getByName(ip).canonicalHostName.takeIf { it != ip }
                            } catch (e: Exception) { null }
                        }.let { lookup -> withTimeoutOrNull(1500) { lookup.await() } }
                        // A lookup that times out also leaves the name null.
                        add(FoundPrinter(ip, 9100, name, "scan"))
                    }
                    // Every target, open or closed, counts once, so progress ends at targets.size.
                    synchronized(targets) { done += 1 }
                    onProgress(done, targets.size)
                }
            } }.awaitAll()
        }
}
