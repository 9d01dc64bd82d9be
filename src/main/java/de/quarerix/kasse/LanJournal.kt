package de.quarerix.kasse

import java.io.File

/**
 * Journal der LAN-Buchungen, als JSON in [file] gespeichert.
 * Atomar: temp-File + rename.
 *
 * seq zählt jede neu angenommene Buchung hoch; floor ist die Untergrenze,
 * ab der [since] Entries ausliefert.
 */
internal class LanJournal(private val file: File?) {

    private data class Disk(
        var date: String = "",
        var seq: Int = 0,
        var floor: Int = 0,
        var entries: MutableList<LanEntry> = ArrayList(),
    )

    private var disk = Disk()
    private val lock = Any()

    init {
        if (file != null) {
            try {
                if (file.exists()) {
                    LanJson.gson.fromJson(file.readText(), Disk::class.java)?.let {
                        disk = it
                        // Gson can leave a field null when the JSON lacks or nulls it, despite the
                        // Kotlin default, so entries is restored to keep later calls from failing.
                        if (disk.entries == null) disk.entries = ArrayList()
                    }
                }
            } catch (e: Exception) { /* frisch beginnen */ }
        }
    }

    private fun save() {
        val f = file ?: return
        try {
            val tmp = File(f.path + ".tmp")
            tmp.writeText(LanJson.gson.toJson(disk))
            // If rename fails, e.g. because the target exists, the content is copied over and the
            // temp file removed.
            if (!tmp.renameTo(f)) { f.writeText(tmp.readText()); tmp.delete() }
        } catch (e: Exception) { /* best effort */ }
    }

    val seq: Int get() = synchronized(lock) { disk.seq }
    fun getDate(): String = synchronized(lock) { disk.date }
    fun getEntries(): List<LanEntry> = synchronized(lock) { disk.entries.toList() }
    val hasPending: Boolean
        get() = synchronized(lock) { disk.entries.any { it.replayed != true } }

    class AppendResult(val accepted: List<String>, val added: List<LanEntry>, val seq: Int)

    /** Dedupe nach id; akzeptierte ids = neue + schon bekannte (schon angenommen). */
    fun append(es: List<LanEntry>): AppendResult = synchronized(lock) {
        val known = disk.entries.map { it.id }.toHashSet()
        val accepted = ArrayList<String>()
        val added = ArrayList<LanEntry>()
        for (e in es) {
            // Entries without id are neither accepted nor stored.
            if (e.id.isEmpty()) continue
            accepted.add(e.id)
            // Duplicates within the same batch are also caught, because the set grows as ids are
            // added.
            if (known.add(e.id)) {
                // Only new entries consume a seq, so seq values stay strictly increasing without
                // gaps from duplicates.
                disk.seq++
                val ne = e.copy(seq = disk.seq, replayed = false)
                disk.entries.add(ne)
                added.add(ne)
            }
        }
        if (added.isNotEmpty()) save()
        return AppendResult(accepted, added, disk.seq)
    }

    fun since(n: Int): Pair<List<LanEntry>, Int> = synchronized(lock) {
        // Callers asking below floor get nothing from before the last day rollover; n = 0 with
        // floor = 12 delivers seq 13 and up.
        val from = maxOf(n, disk.floor)
        return disk.entries.filter { it.seq > from } to disk.seq
    }

    fun pending(): List<LanEntry> = synchronized(lock) {
        disk.entries.filter { it.replayed != true }.sortedBy { it.seq }
    }

    fun markReplayed(id: String) = synchronized(lock) {
        val i = disk.entries.indexOfFirst { it.id == id }
        if (i >= 0) { disk.entries[i] = disk.entries[i].copy(replayed = true); save() }
    }

    /**
     * Tagesrollover. Bleiben nicht nachgespielte Entries (replayed != true)
     * über den Tageswechsel, wird nur das Datum gewechselt und floor auf die
     * alte seq gesetzt statt gelöscht; sonst beginnt das Journal neu.
     */
    fun rollDay(date: String) {
        synchronized(lock) {
            if (disk.date == date) return
            val stale = disk.entries.any { it.replayed != true }
            if (stale) {
                disk.date = date
                // Entries up to the old seq stay stored for replay but since() no longer delivers
                // them.
                disk.floor = disk.seq
            } else {
                // Nothing is pending, so seq restarts at 0 together with the new date.
                disk = Disk(date = date)
            }
            save()
        }
    }

    fun clear(): Unit = synchronized(lock) {
        disk = Disk()
        // Unlike the other changes, the cleared state is not saved, the file is removed instead.
        file?.delete()
    }
}
