package de.quarerix.kasse

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.launch

// This file shows part 17 of 20 of the AppStore class. This part covers the voucher, stamp and reward
// calls to the server, plus the LAN hub and client state that the store keeps and reacts to.
// Members used here and declared in other parts of the class:
//   private val ctx: Context
//   val online: Boolean
//   var apiReachable: Boolean
//   val open: Map<String, OpenSession>
//   val viewing: Map<String, Viewing>
//   var currentTable: String?
//   private val dir: File
//   fun absorb(o: Map<String, OpenSession>, v: Map<String, Viewing>)
//   fun openTable(name: String)
//   fun onServerState(wasDown: Boolean)
//   private fun syncLanHub()
//   fun show(e: Exception)
//   fun show(m: String, bad: Boolean = false)
class AppStore(app: Application) : AndroidViewModel(app) {

    @Volatile
    private var lanAuth: LanAuthCfg? = null
    private var lanBackAt: Long = 0L
    private val prefs: SharedPreferences
    private val api: ApiClient

    /**
     * Gutschein einlösen. Null = Fehlschlag.
     */
    suspend fun voucherRedeem(
        code: String?,
        amount: Double,
        table: String? = null,
    ): VoucherRedeemResponse? {
        // Einlösung gehört zur Tischzeche (wie stamp): Tischname -> session_id.
        val tisch = table ?: currentTable
        if (tisch == null) {
            show(L("Bitte zuerst einen Tisch mit offenen Positionen öffnen"), bad = true)
            return null
        }
        // A table name with no open session gets the same message, because the server needs a
        // session_id.
        val sid = open[tisch]?.id
        if (sid == null) {
            show(L("Bitte zuerst einen Tisch mit offenen Positionen öffnen"), bad = true)
            return null
        }
        return try {
            val r = api.callRaw(
                "voucher_redeem",
                mapOf("session_id" to sid, "code" to code, "amount" to amount),
                VoucherRedeemResponse::class.java,
            )
            absorb(r.open, r.viewing)
            val hinweis = L(
                "Gutschein: {0} eingelöst · Rest {1}",
                eur(r.used ?: 0.0), eur(r.voucher_remaining ?: 0.0),
            ) + if (r.partial == true) {
                // A partial redemption shows what is still open. Otherwise the bon number is
                // shown. Missing numbers appear as 0.
                L(" · Tisch offen {0}", eur(r.remaining ?: 0.0))
            } else {
                L(" · Tisch bezahlt, Bon #{0}", r.bon_no ?: 0)
            }
            show(hinweis)
            if (r.partial == true) {
                // Tisch bleibt offen -> ihn in der Erfassung zeigen; bezahlt -> abwählen.
                if (table != null && currentTable != tisch) openTable(tisch)
            } else if (currentTable == tisch) {
                // A paid table is deselected only if it is still the current one.
                currentTable = null
            }
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    /** Tischzeche: Gutschein über [amount] verkaufen (bucht auf den Tisch). */
    suspend fun voucherSell(
        amount: Double,
        recipient: String?,
        purchaser: String?,
        email: String?,
    ): VoucherSellResponse? {
        // Without a current table nothing is sent and no message is shown.
        val tisch = currentTable ?: return null
        return try {
            val r = api.callRaw(
                "voucher_sell",
                mapOf(
                    "tisch" to tisch, "amount" to amount, "recipient" to recipient,
                    "purchaser" to purchaser, "email" to email,
                ),
                VoucherSellResponse::class.java,
            )
            absorb(r.open, r.viewing)
            // Bucht der Server auf einen anderen Tisch -> mitziehen.
            r.tisch?.let { t -> if (t != tisch) currentTable = t }
            show(
                L("Gutschein {0} auf Tisch gebucht", r.code ?: "") +
                    if (r.mailed == true) L(" · E-Mail gesendet") else "",
            )
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    /**
     * Stempelkarte stempeln. Geht immer an den Server; Tisch und session_id
     * des aktuellen Tisches gehen mit (leer bzw. 0 ohne Tisch).
     */
    suspend fun stamp(code: String?, qty: Int): ScanResponse? {
        return try {
            // session_id is 0 when there is no table or the table has no open session.
            val sid = currentTable?.let { open[it]?.id } ?: 0L
            val r = api.callRaw(
                "stamp", mapOf("code" to code, "qty" to qty, "tisch" to (currentTable ?: ""), "session_id" to sid),
                ScanResponse::class.java,
            )
            show(L("Gestempelt: {0}/{1}", r.progress ?: 0, r.required ?: 0))
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    /** Prämie einlösen. Geht wie stamp() immer an den Server. */
    suspend fun reward(code: String?): ScanResponse? {
        return try {
            // Tisch mitschicken wie stamp().
            val tisch = currentTable
            val r = api.callRaw(
                "reward", mapOf("code" to code, "tisch" to (tisch ?: "")),
                ScanResponse::class.java,
            )
            show(L("Prämie eingelöst"))
            r
        } catch (e: Exception) {
            show(e)
            null
        }
    }

    // ============= LAN <-> Cloud-Weiche =============
    private val lanHolder = mutableStateOf<LanInfo?>(null)
    var lan: LanInfo?
        get() = lanHolder.value
        private set(value) { lanHolder.value = value }

    // Hub-Erreichbarkeit im Client-Modus (null = unbekannt)
    private val lanHubOkHolder = mutableStateOf<Boolean?>(null)
    var lanHubOk: Boolean?
        get() = lanHubOkHolder.value
        private set(v) { lanHubOkHolder.value = v }

    /** Cloud gilt als down: Offline ODER Server nicht erreichbar. */
    val serverDown: Boolean get() = !online || !apiReachable

    /** Gueltige LAN-Daten am Geraet. */
    val lanValid: Boolean get() = lan?.valid() == true

    /** Dieses Geraet ist der LAN-Hub. */
    fun isLanHub(): Boolean = lanValid && lan?.isHub() == true

    /** Dieses Geraet haelt sich an einen Hub (Client-Modus). */
    private val lanClientMode: Boolean
        get() = lanValid && !(lan?.isHub() ?: false) && !(lan?.hub_ip ?: "").isNullOrEmpty()

    /**
     * LAN-Zustand, solange die Cloud down ist: Hub, Client mit erreichbarem Hub
     * (Active) oder ohne (Alone), sonst Off.
     */
    enum class LanStatus { Off, Hub, Active, Alone }
    val lanStatus: LanStatus
        get() = when {
            // Order matters: a reachable cloud means Off whatever the LAN data say, and the hub
            // check must come before the client check. An unknown hub state (null) also gives Off.
            !serverDown || !lanValid -> LanStatus.Off
            isLanHub() -> LanStatus.Hub
            !lanClientMode -> LanStatus.Off
            lanHubOk == true -> LanStatus.Active
            lanHubOk == false -> LanStatus.Alone
            else -> LanStatus.Off
        }

    // Journal und Client-Zustand werden einmal lazy im App-Verzeichnis angelegt.
    private val lanJournal: LanJournal by lazy {
        LanJournal(File(dir, "lan_journal.json"))
    }
    private val lanState: LanClientState by lazy { LanClientState(File(dir, "lan_state.json")) }

    /** Im Client-Modus das Replay bis 60 s nach [lanBackAt] zurueckhalten. */
    private val lanHoldReplay: Boolean
        get() = lanClientMode && System.currentTimeMillis() - lanBackAt < 60_000L

    /**
     * Liest die gespeicherten LAN-Daten aus den Prefs, setzt den Client-Zustand
     * zurueck und haengt die Hooks an den ApiClient.
     */
    private fun lanAttach() {
        try {
            // If parsing fails, lan and lanAuth keep their previous values.
            prefs.getString("lan", null)?.let { s ->
                lan = ApiClient.gson.fromJson(s, LanInfo::class.java)
                lanAuth = lanAuthOf(lan)
            }
        } catch (e: Exception) {
            // Unlesbare gespeicherte LAN-Daten werden ignoriert.
        }
        // Every attach restarts the client state with since = 0 and an empty applied set.
        lanState.since = 0
        lanState.applied.clear()
        ApiClient.lanIpProvider = { LanNet.wifiIpv4(ctx) }
        // Hooks des ApiClient: Verarbeitung auf dem Main-Thread.
        ApiClient.onLan = { info ->
            viewModelScope.launch { takeLan(info) }
        }
        // Reports already on the main thread are handled at once; others are posted to the main
        // thread. onLan is always posted.
        ApiClient.onReach = { ok ->
            if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
                onApiReach(ok)
            else viewModelScope.launch { onApiReach(ok) }
        }
    }

    private fun lanAuthOf(l: LanInfo?): LanAuthCfg? =
        if (l == null || !l.valid()) null else LanAuthCfg(l.secret ?: "", l.date ?: "", l.hub_device_id ?: 0)

    internal fun takeLan(l: LanInfo) {
        // Prefs are written only when the data changed, but lanAuth is always recomputed.
        if (l != lan) {
            lan = l
            prefs.edit().putString("lan", ApiClient.gson.toJson(l)).apply()
        }
        lanAuth = lanAuthOf(l)
        // Hub: Journal auf den Tag der LAN-Daten umstellen.
        if (l.valid() && l.isHub()) {
            // Only a valid hub with a date rolls its journal.
            l.date?.let { lanJournal.rollDay(it) }
        }
        syncLanHub()
    }

    internal fun onApiReach(ok: Boolean) {
        // Repeated reports of the same state return here, so onServerState only runs on a real
        // change.
        if (ok == apiReachable) return
        // Vorherigen Down-Zustand merken, damit onServerState den Wechsel erkennt.
        val down0 = serverDown
        apiReachable = ok
        onServerState(down0)
    }

}
