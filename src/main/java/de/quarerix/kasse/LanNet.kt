package de.quarerix.kasse

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetAddress
import java.net.UnknownHostException

/** LAN-IP-Ermittlung und Prüfung lokaler Adressen. */
internal object LanNet {
    /** Erste site-lokale IPv4 eines WLAN-/Ethernet-Netzes, das aktive Netz zuerst. */
    fun wifiIpv4(ctx: Context): String? {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE)
            as? ConnectivityManager ?: return null
        // aktives Netz zuerst, danach alle anderen
        val nets = listOfNotNull(cm.activeNetwork) + cm.allNetworks.toList()
        for (n in nets.distinct()) {
            val caps = cm.getNetworkCapabilities(n) ?: continue
            if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) continue
            val lp = cm.getLinkProperties(n) ?: continue
            val ip = lp.linkAddresses.map { it.address }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { isPrivate(it) }
            if (ip != null) return ip.hostAddress
        }
        return null
    }

    /** Privat = site-lokale IPv4 (RFC 1918). */
    fun isPrivate(a: InetAddress): Boolean =
        a is Inet4Address && a.isSiteLocalAddress

    /** Lokal = IPv4-Literal im privaten Netz oder Loopback; Hostnamen werden nicht aufgelöst. */
    @Throws(UnknownHostException::class)
    fun isLocal(host: String): Boolean {
        val parts = host.split('.')
        if (parts.size != 4) return false
        // Each part must be a decimal number 0..255, so hostnames and other forms return false
        // without DNS lookups.
        if (!parts.all { p -> p.toIntOrNull()?.let { it in 0..255 } ?: false }) return false
        // A four-byte array always yields an address from getByAddress, so the non-null assertion
        // cannot fail here.
        val addr = InetAddress.getByAddress(parts.map { it.toInt().toByte() }.toByteArray())!!
        return isPrivate(addr) || addr.isLoopbackAddress
    }
}
