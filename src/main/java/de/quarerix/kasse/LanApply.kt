package de.quarerix.kasse

/**
 * Übernimmt LAN-Einträge fremder Geräte in die Tischansicht: `order` hängt die
 * Positionen an den Tisch, `pay` räumt ihn (auch die lokalen Offline-Posten).
 * Jeder Eintrag wirkt nur einmal, gemerkt über seine id in `applied`.
 */
object LanApply {

    class Result(val changed: Boolean, val open: Map<String, OpenSession>)

    fun apply(
        ents: List<LanEntry>,
        devId: Int,
        applied: MutableSet<String>,
        offlineLocal: MutableMap<String, List<OpenItem>>,
        open: Map<String, OpenSession>,
    ): Result {
        val m = LinkedHashMap(open)
        var changed = false
        for (e in ents.sortedBy { it.seq }) {
            // Eigene Einträge stehen schon in der Outbox-Ansicht.
            if (e.device_id == devId || e.id.isEmpty() || !applied.add(e.id)) continue
            val t = e.table
            if (t.isEmpty() || t == "Theke") continue
            when (e.action) {
                "order" -> {
                    val s = m[t] ?: OpenSession(since = e.created_at ?: "")
                    m[t] = s.copy(items = s.items + e.items, total = s.total + e.items.sumOf { it.total })
                }
                "pay" -> { m.remove(t); offlineLocal.remove(t) }
                else -> continue
            }
            changed = true
        }
        return Result(changed, m)
    }
}
