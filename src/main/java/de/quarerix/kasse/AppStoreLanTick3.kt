package de.quarerix.kasse

// Ein LAN-Sync-Durchlauf gegen den Hub: Front-Outbox → Hub (Push), dann Pull ab `since`.
// Bei Sequenz-Reset des Hubs (Pull-Antwort-`seq` < `since`) einmal komplett ab 0 nachladen.
fun lanTick3(pending: List<LanEntry>, cli: LanClient, d: DeviceInfo, since: Int): Pair<List<String>, LanPullResponse> {
    // Push only when there are pending entries. Otherwise no request is sent and the accepted list
    // is empty.
    val accepted = if (pending.isNotEmpty()) cli.push(d.id, pending).accepted else emptyList()
    val first = cli.pull(since)
    // A returned seq below since means the hub restarted its sequence, so reload everything from
    // 0, exactly once.
    val pull = if (first.seq < since) cli.pull(0) else first
    return accepted to pull
}
