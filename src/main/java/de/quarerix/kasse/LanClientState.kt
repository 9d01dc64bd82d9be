package de.quarerix.kasse

import java.io.File

/**
 * Persistiert, welche eigenen outbox_ids auf *genau diesen* Hub und dieses Datum
 * bestätigt wurden. Wechselt der Hub, vergisst das Gerät sein `since` und
 * seine Bestätigungen.
 */
class LanClientState(private val file: File?) {

    private data class Disk(
        var date: String = "",
        var hub: Int = 0,
        var since: Int = 0,
        var confirmed: MutableSet<String> = linkedSetOf(),
        var applied: MutableSet<String> = linkedSetOf(),
    )

    /**
     * A missing, unreadable or malformed file falls back to an empty Disk instead of failing
     * construction.
     */
    private var disk = run {
        if (file != null && file.exists()) {
            try {
                LanJson.gson.fromJson(file.readText(), Disk::class.java) ?: Disk()
            } catch (_: Exception) {
                Disk()
            }
        } else Disk()
    }

    val date: String get() = disk.date
    var since: Int
        get() = disk.since
        set(v) { disk.since = v }
    val confirmed: MutableSet<String> get() = disk.confirmed
    val applied: MutableSet<String> get() = disk.applied

    /** Prüft, ob der Merker noch zu `date`/`hub` gehört, und setzt ihn sonst zurück. */
    fun resetFor(date: String, hub: Int): Boolean {
        if (disk.date == date && disk.hub == hub) return false
        // A new date drops everything, including applied; a new hub on the same date keeps applied
        // but resets since and confirmed.
        if (disk.date != date) disk = Disk(date = date, hub = hub)
        else { disk.hub = hub; disk.since = 0; disk.confirmed.clear() }
        save()
        return true
    }

    /** Behält nur Bestätigungen für IDs, die noch in der Outbox liegen. */
    fun prune(outboxIds: Set<String>) {
        // prune only changes memory; callers must call save() to persist it.
        disk.confirmed.retainAll(outboxIds)
    }

    fun clear() {
        disk = Disk()
        // Memory is reset even if deleting the file fails.
        file?.delete()
    }

    fun save() {
        if (file == null) return
        // Write errors are swallowed, so a failed save leaves the old file and the in-memory state
        // diverging silently.
        try { file.writeText(LanJson.gson.toJson(disk)) } catch (_: Exception) {}
    }
}
