package de.quarerix.kasse

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AppStore(app: Application) : AndroidViewModel(app) {
    private val api: ApiClient

    private val outbox = mutableStateListOf<OutboxEntry>()
    private val offlineLocal = mutableStateMapOf<String, List<OpenItem>>()

    @Volatile private var lanAuth: LanAuthCfg? = null   // Hub-Identität für die LAN-Server-Handler
    private var lanJob: Job? = null
    private var lanHub: LanHubServer? = null
    private var lanBeacon: LanBeacon? = null
    private var lanBackAt = 0L   // Zeitpunkt, zu dem der Server wieder erreichbar wurde (LAN-Client)
    private var offlineNoToken = false

    // Server wieder erreichbar: PIN neu abfragen, Outbox nachreichen
    internal fun onServerState(wasDown: Boolean) {
        if (wasDown && !serverDown) {
            if (offlineNoToken) {
                offlineNoToken = false
                if (api.staffToken == null && phase is Phase.Pos) {
                    phase = Phase.Staff
                    show(L("Verbindung zur\u00fcck \u2014 bitte PIN erneut eingeben"))
                    viewModelScope.launch { loadStaff() }
                }
            }
            lanHubOk = null
            if (isLanHub) {
                viewModelScope.launch { replayOutbox() }
                // The hub replays at once and skips the client hold view.
                return
            }
            if (lanClientMode) {
                lanBackAt = System.currentTimeMillis()
                lanHoldView()
                // A LAN client waits just over 60 s before replaying its outbox. Until then,
                // lanHoldView keeps showing the offline orders.
                viewModelScope.launch { delay(60_500); replayOutbox() }
            }
        }
    }

    // Offline-Ansicht aus der Outbox: offene Bestellungen je Tisch, bezahlte Tische fallen heraus
    private fun lanHoldView() {
        val map = LinkedHashMap<String, List<OpenItem>>()
        // Outbox order matters: a pay only clears orders before it. Order A, pay, order B leaves
        // only B shown.
        for (entry in outbox) {
            val table = entry.table ?: continue
            if (lanState.confirmed.contains(entry.id)) {
                // A confirmed pay still clears its table, so earlier unconfirmed orders for it
                // drop out. Confirmed orders are never listed.
                if (entry.action == "pay") map.remove(table)
                continue
            }
            when (entry.action) {
                "order" -> if (table != "Theke") {
                    val items = entry.items
                    if (!items.isNullOrEmpty()) map[table] = (map[table] ?: emptyList()) + items
                }
                "pay" -> map.remove(table)
            }
        }
        offlineLocal.clear()
        offlineLocal.putAll(map)
    }

    fun setForeground(on: Boolean) {
        foreground = on
        syncLanHub()   // Hub-Rolle folgt Konfiguration/Token/Vordergrund
        if (!on) { bgSince = SystemClock.elapsedRealtime() }
        else {
            // SICHERHEIT: nach Hintergrund > 60 s → PIN-Sperre
            if (bgSince > 0 && lockWanted() && SystemClock.elapsedRealtime() - bgSince > 60_000) lockToPin()
            bgSince = 0
        }
        // The old tick loop is cancelled first, so repeated calls never run two loops. In the
        // background no loop runs.
        lanJob?.cancel(); lanJob = null
        if (on) lanJob = viewModelScope.launch { lanTick(); while (true) { delay(3_000); lanTick() } }
    }

    // Hub-Rolle folgt den Bedingungen; idempotent.
    private fun syncLanHub() {
        val want = foreground && isLanHub
            && api.deviceToken != null && !ApiClient.demo && device != null  // DEMO darf KEIN Hub sein
        if (want) {
            val hub = lanHub ?: LanHubServer(
                journal = lanJournal, authProvider = { lanAuth },
                onEntries = { ents -> viewModelScope.launch { onHubEntries(ents) } },
            ).also { lanHub = it; applyLan(lanJournal.pending()) }
            // A failed start is only logged. The next call tries again while running is false.
            if (!hub.running) try { hub.start(); Log.i("TLLAN", "Hauptkasse lauscht auf 8723") } catch (e: Exception) { Log.w("TLLAN", "Port 8723 nicht möglich: $e") }
            val beacon = lanBeacon ?: LanBeacon(ctx, authProvider = { lanAuth }, hubPort = { hub.localPort.takeIf { it > 0 } ?: 8723 }).also { lanBeacon = it }
            if (!beacon.running) try { beacon.start() } catch (e: Exception) { Log.w("TLLAN", "Rundruf-Port 8724 nicht möglich: $e") }
        } else {
            // Any unmet condition drops both, so the next wanted state rebuilds them.
            lanHub?.stop(); lanHub = null
            lanBeacon?.stop(); lanBeacon = null
        }
    }

    internal fun onHubEntries(ents: List<LanEntry>) { applyLan(ents); if (!serverDown) viewModelScope.launch { replayOutbox() } }

    private fun applyLan(ents: List<LanEntry>) {
        val d = device ?: return
        if (ents.isEmpty()) return
        val nv = LanApply.apply(ents, d.id, lanState.applied, offlineLocal, open)
        // open changes only when the entries changed it, but the applied state is saved every
        // time.
        if (nv.changed) open = nv.open
        lanState.save()
    }

    private var bgSince = 0L   // Hintergrund-Zeitpunkt für die 60-s-Sperre
    private var foreground = false

    // ---- Outbox ----
    private fun outboxAdd(e: OutboxEntry) {
        outbox.add(e); persistOutbox()
        if (isLanHub) { device?.let { lanJournal.append(listOf(lanEntryOf(e, it))) } }          // Hub: lokaler Spool
        else if (lanClientMode && serverDown) viewModelScope.launch { lanTick() }                // Client: sofort senden
    }
    private fun lanEntryOf(e: OutboxEntry, d: DeviceInfo) = LanEntry(
        seq = 0, clientOpId = e.id, deviceId = d.id, deviceName = d.name,
        action = e.action, body = e.body, tableLabel = e.table ?: "", items = e.items ?: emptyList(),
        createdAt = localTime(e.createdAt), fromLan = false)
}
