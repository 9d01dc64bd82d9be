/*
 * Sends each POS action as a JSON POST to BASE, with the action name in the query string, and
 * decodes the reply into the class the caller passes. callRaw reports reachability through
 * onReach, then delegates to callIo. callIo runs on the IO dispatcher, adds lan_ip, forwards any
 * "lan" object to onLan, turns "ok": false into ApiError and a non-JSON reply into IOException,
 * and pokes PrintStation for actions in KICK. The tokens persist in shared preferences, while the
 * companion callbacks and flags are shared by every instance.
 */
package de.quarerix.kasse

import android.content.Context
import android.util.Log
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** HTTP-Client für die POS-API. */
class ApiClient(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("tl_tokens", Context.MODE_PRIVATE)
    /**
     * The setter writes through to prefs with apply, so the stored value changes asynchronously.
     */
    var deviceToken: String? = prefs.getString("device_token", null); set(v) { field = v; prefs.edit().putString("device_token", v).apply() }
    var staffToken: String? = prefs.getString("staff_token", null); set(v) { field = v; prefs.edit().putString("staff_token", v).apply() }
    var sendStaff = true                                 // false: kein X-Staff-Token mitsenden

    /**
     * This goes through both setters, so it also writes the freshly read values back to prefs.
     */
    fun reloadTokens() { deviceToken = prefs.getString("device_token", null); staffToken = prefs.getString("staff_token", null) }

    /**
     * Only the erased T::class.java reaches Gson, so type arguments such as those of List<X> are
     * lost.
     */
    suspend inline fun <reified T> call(action: String, body: Map<String, Any?> = emptyMap()): T =
        callRaw(action, body, T::class.java)

    suspend fun <T> callRaw(action: String, body: Map<String, Any?>, type: Class<T>): T {
        // Thrown before any onReach call, so demo mode never changes the reachability state.
        if (demo) throw ApiError(L("Demo — ohne Server"), 0)
        // Erfolgreiche ANTWORT → online (auch 4xx = erreichbar). Reiner IOE → offline. App-Fehler bleiben online.
        return try { callIo(action, body, type).also { onReach?.invoke(true) } }
               catch (e: IOException) { onReach?.invoke(false); throw e }
               catch (e: ApiError) { onReach?.invoke(true); throw e }
    }

    /**
     * Timeouts surface as SocketTimeoutException, an IOException, so callRaw reports them as
     * offline.
     */
    private suspend fun <T> callIo(action: String, callerBody: Map<String, Any?>, type: Class<T>): T {
        return withContext(Dispatchers.IO) {
        var body = callerBody
        // A provider exception or null result skips lan_ip, and `+` builds a new map, leaving the
        // caller's map untouched.
        if (!body.containsKey("lan_ip")) (try { lanIpProvider?.invoke() } catch (e: Exception) { null })?.let { body = body + ("lan_ip" to it) }
        val conn = (URL("$BASE?action=${URLEncoder.encode(action, "UTF-8")}").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = 15000; readTimeout = 25000; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("User-Agent", "quarerix-kasse-android/$appVersion")
            setRequestProperty("X-App-Version", appVersion); setRequestProperty("X-App-Platform", "android")
            setRequestProperty("X-Lang", I18n.lang)
            deviceToken?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (sendStaff) staffToken?.let { setRequestProperty("X-Staff-Token", it) }
        }
        conn.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        // A status of 400 or more reads errorStream; a null stream yields "". For example, a 502
        // HTML page fails parsing, throws IOException, and is reported as offline.
        val s = (if (conn.responseCode >= 400) conn.errorStream else conn.inputStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
        val js = try { JsonParser.parseString(s).takeIf { it.isJsonObject }?.asJsonObject } catch (e: Exception) { null }
        if (js == null) {
            // Nicht-JSON-Antwort: als IOException melden.
            Log.w("TL", "http $action: ${conn.responseCode} ohne JSON")
            throw IOException("HTTP ${conn.responseCode} ohne JSON ($action)")
        }
        js.get("lan")?.takeIf { it.isJsonObject }?.let {
            // Bad lan data is swallowed so it cannot fail the call itself.
            try { gson.fromJson(it, LanInfo::class.java)?.let { info -> onLan?.invoke(info) } } catch (e: Exception) { }
        }
        // A reply without "ok", or with "ok" true, falls through as success. The status in
        // ApiError is the HTTP code, so 200 with ok false gives status 200.
        if (js.has("ok") && js.get("ok").isJsonPrimitive && !js.get("ok").asBoolean) {
            val msg = js.get("error")?.takeIf { it.isJsonPrimitive }?.asString ?: L("Fehler")
            var retry = false
            // retry stays false when it is absent or not readable as a boolean.
            js.get("retry")?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull()?.let { b -> retry = b } }
            throw ApiError(msg, conn.responseCode, retry)
        }
        // Bestimmte Aktionen → Druckstation anstoßen.
        if (action in KICK) PrintStation.kick()
        try {
            gson.fromJson(s, type)
        } catch (e: Exception) {
            Log.w("TL", "gson $action: $e")
            // A decoding failure is an ApiError, so callRaw reports the server as reachable.
            throw ApiError(L("Antwort unlesbar ({0}): {1}", action, e.message), conn.responseCode)
        }
        }
    }

    companion object {
        /** API-Adresse; umstellbar, z. B. auf einen Test-Server. */
        @Volatile var BASE = "https://pos-server.example/api/pos"
        val gson = GsonBuilder().create()
        private val KICK = setOf("order", "pay", "counter_pay", "print_preview", "print_receipt",
            "storno", "void_item", "my_report", "day_report", "day_close", "voucher_redeem", "voucher_sell", "cash_move")
        @Volatile var onReach: ((Boolean) -> Unit)? = null   // true = Server erreichbar, false = offline
        @Volatile var onLan: ((LanInfo) -> Unit)? = null
        @Volatile var lanIpProvider: (() -> String?)? = null
        @Volatile var demo = false                           // Demo-Modus: kein Server, callRaw() wirft "Demo — ohne Server"
        /** Versionsnummer der App; wird zur Laufzeit gesetzt. */
        lateinit var appVersion: String
    }
}
