package de.quarerix.kasse

import android.app.Application
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part of the class AppStore: the LAN hub and client sync, the
// replay of the offline journal, and the error display.
// Members of the class used here, declared in other parts:
//   val phase: Phase
//   val device: DeviceInfo?
//   var lan: LanInfo? (private set)
//   var lanHubOk: Boolean? (private set)
//   val serverDown: Boolean
//   val isLanHub: Boolean
//   private val lanClientMode: Boolean
//   private val lanJournal: LanJournal
//   private val lanState: LanClientState
//   fun takeLan(info: LanInfo)
//   private fun syncLanHub()
//   private fun applyLan(list: List<LanEntry>)
//   private fun lanEntryOf(e: OutboxEntry, d: DeviceInfo): LanEntry
//   fun absorb(o: Map<String, OpenSession>, v: Map<String, Viewing>)
//   suspend fun refresh(force: Boolean)
//   fun localTime(time: Long): String (time has a default)
//   fun show(m: String, bad: Boolean = false)
//   abstract class Phase
class AppStore(application: Application) : AndroidViewModel(application) {
  companion object

  private val prefs: SharedPreferences

  private val outbox: SnapshotStateList<OutboxEntry>

  private var foreground = false

  private var lanFindAt = 0L

  private var lanTicking = false

  private val api: ApiClient

  private var lanReplaying = false

  private val offlineLocal: SnapshotStateMap<String, List<OpenItem>>

  @Volatile private var lanAuth: LanAuthCfg? = null

  private var lanBeacon: LanBeacon? = null

  private var lanHub: LanHubServer? = null

  private suspend fun lanTick() {
    if (isLanHub) {
      val hub = lanHub
      if (hub == null || !hub.running) syncLanHub()
      return
    }
    val hub = lan
    val dev = device
    if (
        !foreground ||
            !lanClientMode ||
            hub == null ||
            dev == null ||
            !serverDown ||
            phase !is Phase.Pos ||
            ApiClient.demo
    ) {
      // The hub state is cleared only while the server is reachable; otherwise the last result
      // stays visible.
      if (!serverDown) lanHubOk = null
      return
    }
    // The tick suspends in the IO calls below; a second call meanwhile returns at once, and
    // finally clears the flag even on the early returns.
    if (lanTicking) return
    lanTicking = true
    try {
      // Runs before the null checks below, so the state follows the current day and hub even when
      // this tick returns early.
      lanState.resetFor(hub.date ?: "", hub.hub_device_id ?: 0)
      val hubIp = hub.hub_ip ?: return
      val lanClient = LanClient(hubIp, hub.hubPort, hub.secret ?: return, hub.date ?: return)
      // Bestätigungen für Einträge, die nicht mehr in der Ausgangsliste stehen, verwerfen.
      lanState.prune(outbox.mapTo(HashSet()) { it.id })
      val pending = outbox.filter { it.id !in lanState.confirmed }
      val pushed =
          pending.map { lanEntryOf(it, dev) }
      val (ack, back) =
          withContext(Dispatchers.IO) {
            pullFromHub(pushed, lanClient, dev, lanState.since)
          }
      lanState.confirmed.addAll(ack)
      applyLan(back.entries.filter { it.replayed != true })
      // The cursor is saved only after the entries were applied; if that throws, the same entries
      // are pulled again next tick.
      lanState.since = back.seq
      lanState.save()
      lanHubOk = true
    } catch (e: Exception) {
      // Rethrown so coroutine cancellation is not counted as a hub failure.
      if (e is CancellationException) throw e
      lanHubOk = false
      // Nur bei Fehler: höchstens alle zehn Sekunden per Rundruf nach der Hauptkasse suchen.
      val now = SystemClock.elapsedRealtime()
      // Uses the monotonic clock: failures at 0 s, 4 s and 12 s broadcast a search only at 0 s and
      // 12 s.
      if (now - lanFindAt <= 10_000) return
      lanFindAt = now
      val found =
          withContext(Dispatchers.IO) {
            findHub(hub)
          }
      // Only a changed address is taken over.
      if (found != null && (found.first != hub.hub_ip || found.second != hub.hubPort)) {
        Log.i("TLLAN", "Hauptkasse per Rundruf gefunden: ${found.first}:${found.second}")
        takeLan(hub.copy(hub_ip = found.first, hub_port = found.second))
      }
    } finally {
      lanTicking = false
    }
  }

  private suspend fun replayJournal(): Boolean {
    // A replay already running makes this call report false.
    if (lanReplaying) return false
    lanReplaying = true
    try {
      for (s in lanJournal.pending()) {
        // Nicht erlaubte Aktionen werden nur als nachgetragen markiert.
        if (s.action !in LanHubServer.ALLOWED_ACTIONS) {
          lanJournal.markReplayed(s.id)
          continue
        }
        try {
          val resp = api.callRaw(s.action, s.body, PayResponse::class.java)
          lanJournal.markReplayed(s.id)
          absorb(resp.open, resp.viewing)
        } catch (e: ApiError) {
          // Returning here leaves this entry and every later one unmarked, so the next replay
          // resumes at the same entry and keeps the journal order.
          if (e.retry || e.status == 401) return false // nicht quittieren: später neu
          // Fachliche Ablehnung: als nachgetragen markieren, melden und mit dem
          // nächsten Eintrag weitermachen.
          lanJournal.markReplayed(s.id)
          show(L("Nachtrag abgelehnt: {0} — siehe Belege in der Verwaltung", e.message), true)
          // Die Ablehnung an den Server melden; Fehler dabei werden ignoriert.
          try { api.callRaw("sync_error", mapOf(
              "orig_action" to s.action,
              "body" to LanJson.gson.toJson(s.body),
              "error" to (e.message ?: ""),
              "client_time" to (s.created_at ?: localTime()),
          ), SimpleResponse::class.java) } catch (_: Exception) {}
        } catch (_: Exception) {
          // Andere Fehler: Eintrag bleibt offen und wird später erneut versucht.
          return false
        }
      }
      // Reached only when every pending entry was sent or marked as replayed; an early return
      // skips the day roll.
      val due = lan?.date
      if (due != null) {
        lanJournal.rollDay(due)
      }
      // With nothing left in the outbox, locally kept offline items are dropped and the state is
      // reloaded from the server.
      if (outbox.isEmpty()) {
        offlineLocal.clear()
        refresh(true)
      }
      return true
    } finally {
      lanReplaying = false
    }
  }

  private fun lanReset() {
    lanHub?.stop()
    lanHub = null
    lanBeacon?.stop()
    lanBeacon = null
    lan = null
    lanAuth = null
    lanHubOk = null
    prefs.edit().remove("lan").apply()
    lanJournal.clear()
    lanState.clear()
  }

  fun show(e: Exception) {
    Log.w("TL", "err", e)
    val m =
        when (e) {
          is ApiError -> e.message ?: L("Fehler")
          is IOException -> L("Keine Verbindung")
          else -> e.message ?: e.toString()
        }
    show(m, true)
  }

  fun buzz(pattern: LongArray) = Haptics.buzz(pattern)
}
