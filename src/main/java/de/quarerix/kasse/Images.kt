package de.quarerix.kasse

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Bild-Cache der Speisekarte: je URL eine Datei in [dir]. */
object Images {
    lateinit var dir: File

    /** Lädt fehlende Bilder nach [dir] (blockierend); Fehler einzelner Bilder werden übergangen. */
    fun prefetch(urls: List<String>) {
        dir.mkdirs()
        for (u in urls.distinct()) {
            val name = MessageDigest.getInstance("SHA-1").digest(u.toByteArray()).joinToString("") { "%02x".format(it) }
            val f = File(dir, name)
            if (f.exists()) continue
            try {
                val c = URL(u).openConnection() as HttpURLConnection
                c.connectTimeout = 10000; c.readTimeout = 20000
                try {
                    if (c.responseCode != 200) continue
                    // Erst vollständig in eine Temp-Datei, damit nie ein halbes Bild im Cache liegt.
                    val tmp = File(dir, "$name.tmp")
                    c.inputStream.use { i -> tmp.outputStream().use { i.copyTo(it) } }
                    tmp.renameTo(f)
                } finally { c.disconnect() }
            } catch (_: Exception) { }
        }
    }
}
