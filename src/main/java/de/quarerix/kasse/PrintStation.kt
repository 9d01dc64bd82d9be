/*
 * Turns this device into a print server whose state the UI reads through Compose state. loop polls
 * the backend through ApiClient, claiming up to five jobs at a time. printJob decodes each job,
 * and send pushes the bytes to the printer over TCP. The per-job results collect in pendingAcks
 * and are posted back as one "print_ack" batch. A per-printer backoff map, shared across passes,
 * skips printers that recently refused connections. init should run before sync so the persisted
 * enabled flag decides whether the service starts, and kick wakes a sleeping loop early.
 */
package de.quarerix.kasse

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel

/**
 * Turns this device into a print server: claims queued jobs from the backend
 * and sends them to the printer's LAN address over TCP.
 */
object PrintStation {

    /**
     * INTERVAL_MS is the normal wait between claims. BACKOFF_MS serves both as the per-printer
     * pause and as the wait after 401/403. CONNECT_MS is an Int because Socket.connect takes an
     * int timeout.
     */
    const val INTERVAL_MS = 4_000L
    const val BACKOFF_MS = 60_000L
    const val CONNECT_MS = 3_000
    private const val PREFS = "tl_prefs"
    private const val KEY = "printStation"

    /** On by default. */
    var enabled by mutableStateOf(true)
        /**
         * The setter is private, so changes go through init or setEnabled, and setEnabled also
         * persists the flag.
         */
        private set

    /**
     * statusLine only shows running when the device is enabled, there is no lastError and nothing
     * has been printed yet.
     */
    var running by mutableStateOf(false)
    var lastPrinted by mutableStateOf(0L)
    /**
     * Only a successful print clears lastError. While it is set, statusLine shows it ahead of the
     * last print time.
     */
    var lastError by mutableStateOf<String?>(null)

    /** Wakes a sleeping loop immediately. */
    internal val kick = Channel<Unit>(Channel.CONFLATED)

    /**
     * Maps "host:port" to the epoch millis until which that printer's jobs are released without
     * connecting. An expired entry stays in the map until a successful print removes it, and it
     * simply compares as past.
     */
    private val backoff = HashMap<String, Long>()
    /**
     * Survives a pass that ends in a non-ApiError exception, so those results are posted before
     * the next claim.
     */
    private val pendingAcks = mutableListOf<Map<String, Any>>()

    fun init(ctx: Context) {
        enabled = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, true)
    }

    fun setEnabled(ctx: Context, on: Boolean) {
        enabled = on
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply()
    }

    /**
     * The channel is conflated and trySend never suspends, so several kicks before the loop
     * receives collapse into one wake-up.
     */
    fun kick() {
        kick.trySend(Unit)
    }

    /**
     * A failure to start the foreground service is logged and stored in lastError rather than
     * thrown.
     */
    fun sync(ctx: Context, loggedIn: Boolean) {
        val intent = Intent(ctx, PrintStationService::class.java)
        if (loggedIn && enabled) {
            try {
                ctx.startForegroundService(intent)
            } catch (e: Exception) {
                Log.w("TLSTATION", "start: $e")
                lastError = L("Druckstation konnte nicht starten")
            }
        } else {
            ctx.stopService(intent)
        }
    }

    /**
     * Unreachable means no connection was made, so the printer gets backoff and the job is
     * released. Failed means the connection worked but the write failed or timed out, so the job
     * is reported with an error.
     */
    sealed class SendResult {
        object Ok : SendResult()
        object Unreachable : SendResult()
        data class Failed(val msg: String) : SendResult()
    }

    /**
     * Sends [data] to host:port over one TCP connection.
     * [copies] sends the frame that often in one connection.
     */
    suspend fun send(data: ByteArray, host: String, port: Int, copies: Int): SendResult {
        // An empty host or an out-of-range port counts as unreachable, so the job is released and
        // that host:port is backed off.
        if (host.isEmpty() || port <= 0 || port > 65535) return SendResult.Unreachable
        // Copies are concatenated into one buffer. For example, 3 copies of a 200-byte frame
        // become a single 600-byte write.
        val payload = if (copies > 1) {
            ByteArrayOutputStream().run {
                repeat(copies) { write(data) }
                toByteArray()
            }
        } else {
            data
        }
        return withContext(Dispatchers.IO) {
            val socket = Socket()
            try {
                socket.connect(InetSocketAddress(host, port), CONNECT_MS)
            } catch (e: Exception) {
                try {
                    socket.close()
                } catch (_: Exception) {
                }
                Log.w("TLSTATION", "$host:$port connect ${e.message}")
                return@withContext SendResult.Unreachable
            }
            // The write and flush get 15 s in total. A null result from the timeout becomes the
            // Failed "Timeout beim Senden".
            val result = withTimeoutOrNull(15_000) {
                // The blocking write ignores the timeout; closing the socket when it fires ends it.
                val closer = launch { try { awaitCancellation() } finally { socket.close() } }
                try {
                    val out = socket.getOutputStream()
                    out.write(payload)
                    out.flush()
                    SendResult.Ok
                } catch (e: Exception) {
                    // This rethrows the timeout's cancellation, so withTimeoutOrNull yields null
                    // instead of a Failed carrying the socket error.
                    ensureActive()   // after the timeout the closed socket's error means the timeout
                    SendResult.Failed(e.message ?: "Senden fehlgeschlagen")
                } finally {
                    // Cancelling closer runs its finally block, which also closes the socket on
                    // the normal path.
                    closer.cancel()
                }
            } ?: SendResult.Failed("Timeout beim Senden")
            try {
                socket.close()
            } catch (_: Exception) {
            }
            result
        }
    }

    /** Prints one claimed job, returns the ack entry for the result batch. */
    suspend fun printJob(j: ClaimedJob): Map<String, Any> {
        // A missing host becomes "", which send treats as Unreachable.
        val host = j.host ?: ""
        val hostPort = "$host:${j.port}"
        // The printer label falls back to host:port when the name is null or empty.
        val printer = j.printer?.ifEmpty { null } ?: hostPort
        val until = backoff[hostPort] ?: 0L
        // Printer still in backoff: release the job.
        if (until > System.currentTimeMillis()) return mapOf("id" to j.id, "ok" to false, "release" to true)
        val bytes = try {
            Base64.decode(j.data ?: "", Base64.DEFAULT)
        } catch (e: Exception) {
            // Undecodable data is reported as an error, not released, and applies no backoff
            // because the printer was never contacted.
            return mapOf("id" to j.id, "ok" to false, "error" to "Daten unlesbar")
        }
        // Copies of zero or less are raised to 1.
        val copies = maxOf(1, j.copies)
        return when (val r = send(bytes, host, j.port, copies)) {
            is SendResult.Ok -> {
                backoff.remove(hostPort)
                lastPrinted = System.currentTimeMillis()
                lastError = null
                mapOf("id" to j.id, "ok" to true)
            }
            is SendResult.Unreachable -> {
                // A failure at time T blocks that printer until T+60000. Later jobs for it in the
                // same batch are released at once.
                backoff[hostPort] = System.currentTimeMillis() + BACKOFF_MS
                lastError = L("Drucker „{0}“ nicht erreichbar ({1})", printer, hostPort)
                mapOf("id" to j.id, "ok" to false, "release" to true)
            }
            is SendResult.Failed -> {
                lastError = L("Drucker „{0}“: {1}", printer, r.msg)
                mapOf("id" to j.id, "ok" to false, "error" to r.msg)
            }
        }
    }

    /**
     * The device counts as offline when there is no active network or it lacks the INTERNET
     * capability.
     */
    private fun online(ctx: Context): Boolean {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false)
        return caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }

    /**
     * Claim–print–ack loop. Calls [stop] and returns once the device has no
     * device token.
     */
    suspend fun loop(ctx: Context, stop: () -> Unit) {
        // Starting at zero makes the first claim happen without waiting.
        var claimWait = 0L
        while (true) {
            if (claimWait > 0) {
                // Sleeps for claimWait, or less if kicked. A timeout returns null, which is
                // ignored.
                withTimeoutOrNull(claimWait) { kick.receive() }
            }
            // The client is rebuilt each pass, so deviceToken is checked on every iteration.
            val api = ApiClient(ctx).apply { sendStaff = false }
            if (api.deviceToken == null) {
                stop()
                return
            }
            // Offline passes keep pendingAcks and retry after 4 s.
            if (!online(ctx)) {
                claimWait = INTERVAL_MS
                continue
            }
            try {
                if (pendingAcks.isNotEmpty()) {
                    api.callRaw("print_ack", mapOf("results" to pendingAcks.toList()), SimpleResponse::class.java)
                    pendingAcks.clear()
                }
                claimWait = INTERVAL_MS
                // At most five jobs are claimed per pass.
                val res = api.callRaw("print_claim", mapOf("max" to 5), PrintClaimResponse::class.java)
                val jobs = res.jobs ?: emptyList()
                if (jobs.isEmpty()) {
                    claimWait = INTERVAL_MS
                    continue
                }
                var anyOk = false
                // Jobs are printed one after another in claim order.
                for (j in jobs) {
                    val entry = printJob(j)
                    if (entry["ok"] == true) anyOk = true
                    pendingAcks.add(entry)
                }
                api.callRaw("print_ack", mapOf("results" to pendingAcks.toList()), SimpleResponse::class.java)
                pendingAcks.clear()
                // If at least one job printed, the next claim follows after 300 ms. If every job
                // failed or was released, it waits 10 s.
                claimWait = if (anyOk) 300L else 10_000L // drain the next batch promptly
            } catch (e: ApiError) {
                Log.w("TLSTATION", "api ${e.status} ${e.message}")
                lastError = e.message
                // After an API error the collected results are dropped, not retried.
                pendingAcks.clear()
                // On 401 or 403 the loop waits 60 s. Any other status waits 15 s.
                claimWait = if (e.status == 401 || e.status == 403) BACKOFF_MS else 15_000L
            } catch (e: Exception) {
                Log.w("TLSTATION", "net $e")
                // Other exceptions keep pendingAcks for the next pass and wait 10 s.
                claimWait = 10_000L
            }
        }
    }

    /**
     * The checks run in order: disabled, last error, last print time formatted as German HH:mm,
     * running, then starting.
     */
    fun statusLine(): String = when {
        !enabled -> L("Druckstation aus")
        lastError != null -> L("Druckstation · letzter Fehler: {0}", lastError)
        lastPrinted > 0 -> L(
            "Druckstation aktiv · zuletzt gedruckt {0}",
            SimpleDateFormat("HH:mm", Locale.GERMANY).format(Date(lastPrinted))
        )
        running -> L("Druckstation aktiv")
        else -> L("Druckstation startet …")
    }
}
