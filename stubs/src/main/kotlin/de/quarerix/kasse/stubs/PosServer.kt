// Stand-in für den POS-Server (nicht der echte Server): ein kleiner HTTP-Server für Tests und den
// Start auf dem Rechner. Er beantwortet `POST /api/pos?action=<name>` mit JSON wie ApiClient es
// erwartet, mit echter Logik über einen Zustand im Speicher, der aus seed.json geladen wird.
// Tokens: `Authorization: Bearer <device_token>`, `X-Staff-Token: <staff_token>`; Sprache `X-Lang`.
// Fehler: `{"ok":false,"error":"…"}` mit HTTP-Status (401 = Token fehlt/ungültig).
// Dazu `GET /voucher/<code>`: eine kleine Gutschein-Seite (pdf_url von voucher_sell).
// Dazu GET /bon?t=… und /rechnung?t=… (Beleg bzw. Bewirtungsbeleg als HTML) für bon_url und customer.url.
// Dazu GET auf den Pfad von app.url im Seed (z. B. /app/kasse.apk): die Datei kasse.apk neben seed.json als App-Update.
// Offline-Betrieb: Block `lan` (LAN-Hub auf 127.0.0.1) in jeder Antwort an Geräte eines Betriebs mit Hub; sync_error.
package de.quarerix.kasse.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale

/** Fachlicher Fehler → `{"ok":false,"error":message}` mit [status]. */
class Fail(val status: Int, message: String) : Exception(message)

class PosServer @JvmOverloads constructor(seedJson: String = defaultSeed()) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    val seed: Seed = gson.fromJson(seedJson, Seed::class.java)
    val devices get() = seed.devices
    val staffTokens = HashMap<String, StaffSession>()
    val tickets = ArrayList<Ticket>()
    val syncErrors = ArrayList<Map<String, Any?>>()   // abgelehnte Nachträge (sync_error)
    var verbose = false
    private var billSeq = 0L                 // id der offenen Rechnungen (session_id)
    private var orderSeq = 0L                // order_id
    private var http: HttpServer? = null

    init {
        // PINs nur als Hash behalten
        for (t in seed.tenants) for (s in t.staff) { s.pin?.let { s.setPin(t.pin_salt, it) }; s.pin = null }
        // Rufe im Seed: "vor n Minuten" → Uhrzeit ab jetzt, doch nicht vor Mitternacht: es sind Rufe von heute
        val sinceMidnight = LocalTime.now().toSecondOfDay() / 60
        for (t in seed.tenants) for (w in t.calls) {
            w.ago?.let { w.at = ago(minOf(it, sinceMidnight)) }; w.done_ago?.let { w.done_at = ago(minOf(it, sinceMidnight)) }
            w.ago = null; w.done_ago = null
        }
    }

    /** Eine Anfrage: JSON-Body, Tokens aus den Headern, Sprache. */
    inner class Call(val body: JsonObject, private val deviceToken: String?, private val staffToken: String?, private val en: Boolean) {
        fun t(de: String, en: String) = if (this.en) en else de
        fun str(k: String): String? = body.get(k)?.takeIf { it.isJsonPrimitive }?.asString
        // Zahlen kommen beim Nachsenden als Double ("2.0")
        fun int(k: String): Int? = str(k)?.toDoubleOrNull()?.toInt()
        val deviceOrNull: Device? get() = deviceToken?.let { tok -> devices.find { it.token == tok } }
        val device: Device get() = deviceOrNull ?: throw Fail(401, t("Gerät nicht angemeldet.", "Device not signed in."))
        val tenant: Tenant get() = tenant(device.tenant_id)
        val session: StaffSession get() = staffToken?.let { staffTokens[it] }?.takeIf { it.deviceId == device.id }
            ?: throw Fail(401, t("Bitte mit PIN anmelden.", "Please sign in with your PIN."))
        val staff: Staff get() = tenant.staff.first { it.id == session.staffId }
        fun staffToken() = staffToken
        fun long(k: String): Long? = str(k)?.toDoubleOrNull()?.toLong()
        fun with(b: JsonObject) = Call(b, deviceToken, staffToken, en)   // gleiche Anmeldung, anderer Body
    }

    // Aktionstabelle: Name → Handler. Weitere Aktionen (order, pay, print …) hier eintragen.
    private val actions: Map<String, (Call) -> Map<String, Any?>> = mapOf(
        "login" to ::login,
        "enroll" to ::enroll,
        "demo_login" to ::demoLogin,
        "staff" to ::staffList,
        "staff_login" to ::staffLogin,
        "staff_pin_setup" to ::staffPinSetup,
        "staff_logout" to ::staffLogout,
        "device_logout" to ::deviceLogout,
        "bootstrap" to ::bootstrap,
        "menu" to { c -> c.session; menuPart(c) },
        "state" to ::state,
        "order" to ::order,
        "void_item" to ::voidItem,
        "move" to ::move,
        "print_preview" to ::printPreview,
        "sold_out" to ::soldOut,
        "device_mode" to ::deviceMode,
        "ticket" to ::ticket,
        "calls" to ::calls,
        "call_ack" to ::callAck,
        "scan" to ::scan,
        "voucher_redeem" to ::voucherRedeem,
        "voucher_sell" to ::voucherSell,
        "stamp" to ::stamp,
        "reward" to ::reward,
        "pay" to ::pay,
        "counter_pay" to ::counterPay,
        "sumup_start" to { c -> c.session; openBill(c).let { (k, b) -> start(c, k, b, "terminal") } },
        "sumup_status" to { c -> pendingFor(c, c.str("ctid")).let { if (it.status == "pending") settle(it); result(it, c) } },
        "sumup_cancel" to { c -> pendingFor(c, c.str("ctid")).let { if (it.status == "pending") it.status = "cancelled"; result(it, c) } },
        "instant_start" to { c -> c.session; openBill(c).let { (k, b) -> start(c, k, b, "instant") } },
        "instant_status" to { c -> result(pendingFor(c, "i" + c.long("iid")), c) },
        "instant_confirm" to { c -> pendingFor(c, "i" + c.long("iid")).let { if (it.status == "pending") settle(it, mapOf("manual" to true)); result(it, c) } },
        "instant_cancel" to { c -> pendingFor(c, "i" + c.long("iid")).let { if (it.status == "pending") it.status = "cancelled"; result(it, c) } },
        "print_receipt" to { c -> c.session; mapOf("printed" to printBon(c, byToken(c))) },
        "customer" to ::customer,
        "receipts" to ::receipts,
        "storno" to ::storno,
        "sync_error" to ::syncError,
        "cash_status" to { c -> c.session; mapOf("status" to cash(c.tenant, today(c.tenant))) },
        "cash_move" to ::cashMove,
        "my_report" to ::myReport,
        "day_report" to { c -> c.session; val day = day(c); dayReport(c, day).let { (r, text) ->
            r + mapOf("printed" to if (c.int("print") == 1) printText(c, "report", c.t("X-Bericht $day", "X report $day"), text) else 0) } },
        "day_close" to ::dayClose,
        "printer_add" to ::printerAdd,
        "print_jobs" to ::printJobs,
        "print_claim" to ::printClaim,
        "print_ack" to ::printAck,
    )

    // ===== Start / Stop =====

    /** Startet auf 127.0.0.1:[port] (0 = freier Port) und gibt den gebundenen Port zurück. */
    @JvmOverloads fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }   // auch falsche Pfade bekommen JSON
        s.createContext("/voucher/") { voucherPage(it) }
        s.createContext("/bon") { page(it) }
        s.createContext("/rechnung") { page(it) }
        seed.app?.get("url")?.asString?.takeIf { it.startsWith("/") }?.let { path -> s.createContext(path) { apk(it, path) } }
        s.start()   // ohne Executor: ein Thread, Anfragen laufen nacheinander
        http = s
        return s.address.port
    }

    fun stop() { http?.stop(0); http = null }

    private fun handle(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
        val action = q.firstOrNull { it[0] == "action" }?.getOrNull(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        val (status, out) = try {
            if (ex.requestMethod != "POST" || ex.requestURI.path.trimEnd('/') != PATH) throw Fail(404, "POST $PATH?action=…")
            val fn = actions[action] ?: throw Fail(400, "Unbekannte Aktion: $action")
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
                ?: throw Fail(400, "Body ist kein JSON-Objekt")
            val h = ex.requestHeaders
            val call = Call(body, h.getFirst("Authorization")?.removePrefix("Bearer ")?.trim(), h.getFirst("X-Staff-Token"), h.getFirst("X-Lang") == "en")
            200 to mapOf("ok" to true) + synchronized(this) { fn(call) + lanPart(call) }
        } catch (e: Fail) {
            e.status to mapOf("ok" to false, "error" to e.message)
        } catch (e: com.google.gson.JsonParseException) {
            400 to mapOf("ok" to false, "error" to "JSON: ${e.message}")
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("ok" to false, "error" to "Serverfehler: $e", "retry" to true)
        }
        if (verbose) println("$action → $status")
        val bytes = gson.toJson(out).toByteArray()
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ===== Hilfen =====

    fun tenant(id: Int) = seed.tenants.first { it.id == id }
    private fun newToken() = ByteArray(16).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun now() = ago(0)
    private fun ago(min: Int) = LocalDateTime.now().minusMinutes(min.toLong()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

    /** Versions-Info für die App; eine app.url als Pfad zeigt auf diesen Stand-in. */
    private fun appInfo() = seed.app?.deepCopy()?.apply { get("url")?.asString?.takeIf { it.startsWith("/") }?.let { addProperty("url", site() + it) } }

    /** GET app.url: die kleine Datei kasse.apk neben seed.json (keine echte App); andere Pfade 404. */
    private fun apk(ex: HttpExchange, path: String) {
        val bytes = PosServer::class.java.getResource("/kasse.apk")!!.readBytes().takeIf { ex.requestMethod == "GET" && ex.requestURI.path == path }
        ex.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        ex.sendResponseHeaders(if (bytes != null) 200 else 404, bytes?.size?.toLong() ?: -1)
        ex.responseBody.use { it.write(bytes ?: ByteArray(0)) }
    }

    private fun tenantInfo(t: Tenant) = mapOf("id" to t.id, "name" to t.name, "slug" to t.slug, "address" to t.address, "legal_line" to t.legal_line)
    private fun deviceInfo(d: Device) = mapOf("id" to d.id, "seat" to d.seat, "name" to d.name)
    private fun staffInfo(s: Staff) = mapOf("id" to s.id, "name" to s.name)

    /** Neues Gerät im Betrieb anlegen (Login oder Code) → device_token, tenant, device. */
    private fun newDevice(t: Tenant, name: String?): Pair<Device, Map<String, Any?>> {
        val seat = (devices.filter { it.tenant_id == t.id }.maxOfOrNull { it.seat } ?: 0) + 1
        val d = Device((devices.maxOfOrNull { it.id } ?: 0) + 1, t.id, name?.takeIf { it.isNotBlank() } ?: "Kasse $seat", seat, newToken())
        devices += d
        return d to mapOf("device_token" to d.token, "tenant" to tenantInfo(t), "device" to deviceInfo(d), "demo" to t.demo.takeIf { it })
    }

    /** Neues Staff-Token; eine Bedienung je Gerät, die vorige wird abgemeldet. */
    private fun signIn(d: Device, s: Staff): Map<String, Any?> {
        dropStaff(d)
        val tok = newToken()
        staffTokens[tok] = StaffSession(d.id, s.id)
        return mapOf("staff_token" to tok, "staff" to staffInfo(s))
    }

    private fun dropStaff(d: Device) {
        staffTokens.values.removeIf { it.deviceId == d.id }
        val t = tenant(d.tenant_id)
        if (t.viewing.values.removeIf { it.deviceId == d.id }) t.version++
    }

    private fun findStaff(c: Call): Staff = c.tenant.staff.find { it.id == c.int("staff_id") }
        ?: throw Fail(400, c.t("Unbekannte Bedienung.", "Unknown staff member."))

    private fun modePart(c: Call): Map<String, Any?> {
        val d = c.device
        return mapOf("mode" to (d.device_mode?.takeIf { it != "other" } ?: c.tenant.mode),
            "counter_takeaway" to c.tenant.counter_takeaway, "device_mode" to (d.device_mode ?: "other"))
    }

    /** Karte und Einstellungen (menu und bootstrap). */
    private fun menuPart(c: Call): Map<String, Any?> {
        val t = c.tenant
        return mapOf("menu" to t.menu,
            "terminals" to t.terminals.map { mapOf("id" to it.id, "name" to it.name, "mine" to (it.device_id == c.device.id), "suggest" to (it.device_id == c.device.id)) },
            "printers" to t.printers.size(), "printer_list" to t.printers, "discounts" to t.discounts, "cfg" to t.cfg) + modePart(c)
    }

    private fun money(x: Double) = Math.round(x * 100) / 100.0

    /** Offene Rechnungen und Ansichten, wie OpenSession/Viewing der App sie lesen. */
    private fun openPart(t: Tenant): Map<String, Any?> = mapOf(
        "open" to t.open.mapValues { (_, b) ->
            mapOf("id" to b.id, "since" to b.since, "total" to money(b.items.sumOf { it.qty * it.unit }),
                "items" to b.items.map(::itemInfo), "n" to b.items.filter { it.kind == "item" }.sumOf { it.qty }, "v" to b.v.toString())
        },
        "viewing" to t.viewing.mapValues { (_, v) -> val d = devices.find { it.id == v.deviceId }
            mapOf("device" to d?.name.orEmpty(), "seat" to (d?.seat ?: 0), "staff" to v.staffName) })

    private fun itemInfo(it: Line) = mapOf("pid" to it.pid, "name" to it.name, "qty" to it.qty, "unit" to it.unit,
        "total" to money(it.qty * it.unit), "vat" to it.vat, "memo" to it.memo, "order_id" to it.order_id, "kind" to it.kind)

    /** Tische, Räume, offene Sitzungen, Ansichten, Rufe (state und bootstrap). */
    private fun tablePart(t: Tenant): Map<String, Any?> = openPart(t) + mapOf(
        "rooms" to t.rooms, "tables" to t.tables, "shapes" to t.shapes, "floors" to t.floors, "calls" to t.calls.filter { it.done_at == null })

    // ===== Gerät =====

    private fun login(c: Call): Map<String, Any?> {
        val email = (c.str("email") ?: c.str("username")).orEmpty().trim()
        val acc = seed.accounts.find { it.email.equals(email, ignoreCase = true) && it.password == c.str("password") }
            ?: throw Fail(403, c.t("E-Mail oder Passwort falsch.", "Wrong e-mail or password."))
        val tid = c.int("tenant_id")
        if (tid == null && acc.tenants.size > 1)
            return mapOf("choose" to acc.tenants.map { mapOf("tenant_id" to it, "name" to tenant(it).name) })
        val id = tid ?: acc.tenants.first()
        if (id !in acc.tenants) throw Fail(403, c.t("Kein Zugang zu diesem Betrieb.", "No access to this business."))
        return newDevice(tenant(id), c.str("device_name")).second
    }

    private fun enroll(c: Call): Map<String, Any?> {
        val code = c.str("code").orEmpty().filter { it.isLetterOrDigit() }.uppercase()
        val t = seed.tenants.find { code.isNotEmpty() && it.enroll_codes.remove(code) }
            ?: throw Fail(403, c.t("Code ungültig oder schon benutzt.", "Code invalid or already used."))
        return newDevice(t, c.str("device_name")).second
    }

    private fun demoLogin(c: Call): Map<String, Any?> {
        val t = seed.tenants.find { it.demo } ?: throw Fail(400, c.t("Kein Demo-Betrieb.", "No demo business."))
        val (d, out) = newDevice(t, c.str("device_name"))
        return out + signIn(d, t.staff.first())
    }

    private fun deviceLogout(c: Call): Map<String, Any?> {
        val d = c.device
        dropStaff(d)
        devices.remove(d)
        return emptyMap()
    }

    // ===== Personal =====

    private fun staffList(c: Call): Map<String, Any?> {
        val t = c.tenant
        return mapOf("tenant" to tenantInfo(t), "device" to deviceInfo(c.device), "hint" to t.hint, "app" to appInfo(),
            "pin_salt" to t.pin_salt,
            "staff" to t.staff.map { s ->
                mapOf("id" to s.id, "name" to s.name, "area" to s.area, "has_pin" to (s.pinHash != null),
                    "can_set_pin" to s.can_set_pin, "pin_len" to s.pinLen, "pin_off" to s.pinHash)
            })
    }

    private fun staffLogin(c: Call): Map<String, Any?> {
        val s = findStaff(c)
        val hash = s.pinHash ?: throw Fail(403, c.t("Noch keine PIN – bitte PIN einrichten.", "No PIN yet – please set up a PIN."))
        // Im Demo-Betrieb gilt jede PIN
        if (!c.tenant.demo && pinHash(c.tenant.pin_salt, s.id, c.str("pin").orEmpty()) != hash)
            throw Fail(403, c.t("PIN falsch.", "Wrong PIN."))
        return signIn(c.device, s)
    }

    private fun staffPinSetup(c: Call): Map<String, Any?> {
        val s = findStaff(c)
        val pin = c.str("pin").orEmpty()
        when {
            c.str("password") != c.tenant.admin_password -> throw Fail(403, c.t("Passwort falsch.", "Wrong password."))
            !s.can_set_pin -> throw Fail(403, c.t("PIN darf hier nicht gesetzt werden.", "PIN cannot be set here."))
            !pin.matches(Regex("\\d{4,6}")) -> throw Fail(400, c.t("Die PIN braucht 4 bis 6 Ziffern.", "The PIN needs 4 to 6 digits."))
            pin != c.str("pin2") -> throw Fail(400, c.t("Die PINs stimmen nicht überein.", "The PINs do not match."))
        }
        s.setPin(c.tenant.pin_salt, pin)
        return signIn(c.device, s)
    }

    private fun staffLogout(c: Call): Map<String, Any?> {
        c.staffToken()?.let { staffTokens.remove(it) }
        dropStaff(c.device)
        return emptyMap()
    }

    // ===== Kasse =====

    // tse: true, aber nur ein TSE-Stand-in (siehe receipt)
    private fun bootstrap(c: Call): Map<String, Any?> {
        val t = c.tenant
        return mapOf("tenant" to tenantInfo(t), "device" to deviceInfo(c.device), "staff" to staffInfo(c.staff),
            "tse" to true, "version" to t.version, "menu_version" to t.menuVersion, "app" to appInfo(), "alerts" to alerts(t)) +
            tablePart(t) + menuPart(c)
    }

    /** Abfrage alle 5 s: `since` = bekannte Version; `tisch` = dieser Tisch ist hier offen ("" = keiner). */
    private fun state(c: Call): Map<String, Any?> {
        val t = c.tenant
        val me = c.device.id
        val name = c.staff.name
        c.str("tisch")?.let { tisch ->
            val before = t.viewing.filterValues { it.deviceId == me }.keys
            if (before != setOfNotNull(tisch.ifEmpty { null })) {
                t.viewing.values.removeIf { it.deviceId == me }
                if (tisch.isNotEmpty()) t.viewing[tisch] = View(me, name)
                t.version++
            }
        }
        val changed = c.int("since") != t.version
        val out = mapOf("changed" to changed, "version" to t.version, "menu_version" to t.menuVersion, "app" to appInfo(),
            "alerts" to alerts(t)) + kioskPart(c)
        return if (changed) out + tablePart(t) else out
    }

    private fun bill(c: Call): Pair<String, Bill> = c.long("session_id")?.let { c.tenant.bill(it) }
        ?: throw Fail(404, c.t("Tisch ist nicht mehr offen.", "Table is no longer open."))

    /** Bestellung auf einen Tisch: legt die offene Rechnung an oder erweitert sie. */
    private fun order(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val raw = c.str("tisch").orEmpty().trim()
        val ref = c.str("client_ref").orEmpty()
        if (raw.isEmpty()) throw Fail(400, c.t("Kein Tisch.", "No table."))
        // Schon gebucht (z. B. Nachsenden aus der Outbox): nicht noch einmal
        t.orders[ref]?.let { oid ->
            val was = t.open.entries.find { e -> e.value.items.any { it.order_id == oid } }?.key ?: raw
            return mapOf("duplicate" to true, "order_id" to oid, "bons" to 0, "tisch" to was) + openPart(t)
        }
        val takeaway = c.int("takeaway") == 1
        val rows = c.body.get("items")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        if (rows.isEmpty()) throw Fail(400, c.t("Keine Positionen.", "No items."))
        val oid = orderSeq + 1               // erst nach der Prüfung aller Positionen vergeben
        val lines = rows.map { o ->
            fun num(k: String) = o.get(k)?.takeUnless(JsonElement::isJsonNull)?.asDouble
            val p = t.product(o.get("productId")?.asString.orEmpty())
                ?: throw Fail(400, c.t("Unbekannter Artikel.", "Unknown product."))
            if (p.sold_out == 1) throw Fail(409, c.t("${p.name} ist ausverkauft.", "${p.name} is sold out."))
            val qty = num("qty")?.toInt() ?: 1
            if (qty < 1) throw Fail(400, c.t("Menge ungültig.", "Invalid quantity."))
            val ex = (o.get("extras")?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()).map { e ->
                val id = e.asJsonObject.get("id").asDouble.toInt()
                p.extras.find { it.id == id } ?: throw Fail(400, c.t("Unbekanntes Extra.", "Unknown extra."))
            }
            val unit = money((num("price") ?: p.price) + ex.sumOf { it.price })
            val name = (listOf(p.name) + ex.map { it.name }).joinToString(" + ")
            // Mitnahme: ermäßigter Satz, außer ein Extra ist „vor Ort“ (plant = 1), wie in der App
            val vat = if (takeaway && ex.none { it.plant == 1 }) p.vat_takeaway ?: p.vat else p.vat
            Line(p.id, name, qty, unit, vat, o.get("comment")?.takeUnless(JsonElement::isJsonNull)?.asString.orEmpty(), oid)
        }
        orderSeq = oid
        // Theke und To Go bekommen je Bestellung eine eigene Rechnung: Abholnummer bzw. „To Go n“.
        val tisch = when (raw) { "Theke" -> "Nr. ${++t.till.pickup}"; "To Go" -> "To Go ${++t.togoNo}"; else -> raw }
        val b = t.open.getOrPut(tisch) { Bill(++billSeq, now()) }
        for (l in lines) {
            // gleiche Ware mit gleichem Preis und Notiz in dieser Bestellung zusammenfassen
            val same = b.items.find { it.order_id == oid && it.pid == l.pid && it.name == l.name && it.unit == l.unit && it.memo == l.memo && it.vat == l.vat }
            if (same != null) same.qty += l.qty else b.items += l
        }
        b.v++
        if (c.int("kitchen_printed") != 1) kitchenJobs(c, tisch, b, lines, takeaway)   // offline schon lokal gedruckt
        if (ref.isNotEmpty()) t.orders[ref] = oid
        t.version++
        return mapOf("order_id" to oid, "total" to money(lines.sumOf { it.qty * it.unit }), "bons" to 0, "tisch" to tisch) + openPart(t)
    }

    /** Storno einer Position vor der Zahlung (order_id + pid + memo); leere Rechnung verschwindet. */
    private fun voidItem(c: Call): Map<String, Any?> {
        val s = c.session
        val t = c.tenant
        val (tisch, b) = bill(c)
        val reason = c.str("reason").orEmpty().trim()
        if (reason.isEmpty()) throw Fail(400, c.t("Bitte einen Grund angeben.", "Please give a reason."))
        val unit = c.str("unit")?.toDoubleOrNull()
        val l = b.items.find { it.order_id == c.long("order_id") && it.pid == c.str("pid") && it.memo == c.str("memo").orEmpty() && (unit == null || it.unit == unit) }
            ?: throw Fail(404, c.t("Position nicht gefunden.", "Item not found."))
        if (l.kind != "item") throw Fail(400, c.t("Nur Artikel können storniert werden.", "Only items can be voided."))
        val qty = c.int("qty") ?: 1
        if (qty < 1 || qty > l.qty) throw Fail(400, c.t("Menge ungültig.", "Invalid quantity."))
        l.qty -= qty
        if (l.qty == 0) b.items.remove(l)
        t.voids += VoidLog(now(), b.id, l.order_id, l.pid, qty, reason, s.staffId)
        val bons = kitchenJobs(c, tisch, b, listOf(l.part(-qty)), false, reason)   // Storno-Bon an den Drucker der Position
        val empty = b.items.isEmpty()
        if (empty) t.open.remove(tisch) else b.v++
        t.version++
        return mapOf("void_id" to t.voids.size, "remaining" to money(b.items.sumOf { it.qty * it.unit }), "empty" to empty,
            "bons" to bons, "tisch" to tisch) + openPart(t)
    }

    /** Rechnung auf einen anderen Tisch umbuchen; ist der offen, werden beide zusammengelegt. */
    private fun move(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val (from, b) = bill(c)
        val target = c.str("target").orEmpty().trim()
        if (target.isEmpty() || target == from) throw Fail(400, c.t("Ungültiger Zieltisch.", "Invalid target table."))
        t.open.remove(from)
        val into = t.open[target]
        if (into != null) { into.items += b.items; into.v++ } else t.open[target] = b.also { it.v++ }
        t.version++
        return mapOf("merged" to (into != null), "target" to target) + openPart(t)
    }

    /** Zwischenrechnung: nur vormerken, print_claim holt sie später ab. */
    private fun printPreview(c: Call): Map<String, Any?> {
        c.session
        val (tisch, b) = bill(c)
        val total = b.items.sumOf { it.qty * it.unit }
        val text = listOf(now()) + b.items.map { row("${it.qty} x ${it.name}", it.qty * it.unit) } +
            listOf(row(c.t("SUMME EUR", "TOTAL EUR"), total), c.t("Keine Rechnung, nur Zwischenstand.", "Not a receipt, interim only."))
        val ps = printers(c.tenant).filter { flag(it, "print_receipts") }
        for (p in ps) c.tenant.jobs += PrintJob(c.tenant.jobs.size + 1, "preview",
            c.t("Zwischenrechnung Tisch $tisch", "Interim bill table $tisch"), b.id, c.device.id, text, p.get("id").asInt)
        return mapOf("printed" to ps.size)
    }

    /** Artikel aus- oder wieder einschalten; die Karte bekommt eine neue Version. */
    private fun soldOut(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val p = t.product(c.str("pid").orEmpty()) ?: throw Fail(404, c.t("Unbekannter Artikel.", "Unknown product."))
        p.sold_out = if (c.int("on") == 1) 1 else 0
        t.menuVersion++
        return mapOf("id" to p.id, "sold_out" to p.sold_out, "name" to p.name, "menu_version" to t.menuVersion)
    }

    /** Betriebsart dieses Geräts: table | counter | other (= Vorgabe des Betriebs). */
    private fun deviceMode(c: Call): Map<String, Any?> {
        c.session
        val m = c.str("mode")
        if (m !in listOf("table", "counter", "other")) throw Fail(400, c.t("Unbekannte Betriebsart.", "Unknown mode."))
        c.device.device_mode = m.takeIf { it != "other" }
        return modePart(c)
    }

    private fun ticket(c: Call): Map<String, Any?> {
        val text = c.str("description").orEmpty().trim()
        if (text.isEmpty()) throw Fail(400, c.t("Bitte das Problem beschreiben.", "Please describe the problem."))
        val d = c.deviceOrNull
        val sid = c.staffToken()?.let { staffTokens[it] }?.takeIf { it.deviceId == d?.id }?.staffId
        val tk = Ticket(tickets.size + 1, now(), d?.tenant_id, d?.id, sid, text, c.str("screen"), c.str("device"), c.str("email"))
        tickets += tk
        println("Ticket #${tk.id} (${tk.device ?: d?.name}, ${tk.screen}): ${tk.description}")
        return mapOf("id" to tk.id, "message" to c.t("Danke, Meldung #${tk.id} gespeichert.", "Thanks, report #${tk.id} saved."))
    }

    // ===== Rufe =====

    /** Offene Rufe und die heute erledigten (neueste zuerst). */
    private fun calls(c: Call): Map<String, Any?> {
        c.session
        val today = now().take(10)
        val (open, done) = c.tenant.calls.partition { it.done_at == null }
        return mapOf("open" to open, "done" to done.filter { it.done_at!!.startsWith(today) }.sortedByDescending { it.done_at })
    }

    /** Ruf erledigen: wandert zu den erledigten; die anderen Geräte sehen es über `state`. */
    private fun callAck(c: Call): Map<String, Any?> {
        val name = c.staff.name
        val t = c.tenant
        val w = t.calls.find { it.id == c.str("call_id") && it.done_at == null }
            ?: throw Fail(404, c.t("Ruf nicht gefunden oder schon erledigt.", "Call not found or already done."))
        w.done_at = now(); w.done_by = name
        t.version++
        return mapOf("version" to t.version, "calls" to t.calls.filter { it.done_at == null }) + openPart(t)
    }

    // ===== Gutscheine und Stempelkarten =====

    private fun code(c: Call) = c.str("code").orEmpty().trim().uppercase()
    private fun notFound(c: Call) = Fail(404, c.t("Code nicht gefunden.", "Code not found."))
    private fun voucherInfo(v: Voucher) = mapOf("found" to true, "kind" to "voucher", "code" to v.code, "amount" to v.amount,
        "rest" to v.rest, "status" to (if (v.rest > 0) "active" else "used"), "label" to v.label, "recipient" to v.recipient, "expires" to v.expires)
    private fun cardInfo(k: StampCard) = mapOf("found" to true, "kind" to "stamp", "code" to k.code, "guest" to k.guest,
        "progress" to k.progress, "required" to k.required, "rewards_open" to k.rewards_open, "reward" to k.reward,
        "stamps_total" to k.stamps_total, "revoked" to k.revoked)

    /** Code → Gutschein oder Stempelkarte; unbekannt ist kein Fehler, sondern found=false. */
    private fun scan(c: Call): Map<String, Any?> {
        c.session
        val code = code(c)
        // Verbraucht: mit der Meldung, die die App zeigt.
        c.tenant.vouchers.find { it.code == code }?.let { v -> return voucherInfo(v) +
            (if (v.rest > 0) emptyMap() else mapOf("message" to c.t("Gutschein ist schon verbraucht.", "Voucher already used up."))) }
        c.tenant.stamp_cards.find { it.code == code }?.let { return cardInfo(it) }
        return mapOf("found" to false, "code" to code, "message" to c.t("Code nicht gefunden.", "Code not found."))
    }

    /** Gutschein auf eine offene Rechnung einlösen, auch teilweise (amount leer/0 = so viel wie möglich).
     *  Als negative Position (kind voucher); deckt er den Rest, wird der Tisch wie bei pay kassiert (Beleg, Zahlart voucher). */
    private fun voucherRedeem(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val (tisch, b) = bill(c)
        val v = t.vouchers.find { it.code == code(c) } ?: throw notFound(c)
        if (v.rest <= 0) throw Fail(409, c.t("Gutschein ist schon verbraucht.", "Voucher already used up."))
        val open = money(b.items.sumOf { it.qty * it.unit })
        val amount = money(c.str("amount")?.toDoubleOrNull()?.takeIf { it > 0 } ?: minOf(v.rest, open))
        if (amount > v.rest) throw Fail(400, c.t("Betrag höher als das Guthaben (${v.rest}).", "Amount exceeds the balance (${v.rest})."))
        if (amount > open) throw Fail(400, c.t("Betrag höher als der offene Betrag ($open).", "Amount exceeds the open total ($open)."))
        val name = c.t("Gutschein ", "Voucher ") + v.code
        val remaining = money(open - amount)
        val partial = remaining > 0
        val paid = if (partial) null else book(c, tisch, b, "voucher", name)
        v.rest = money(v.rest - amount)
        if (partial) { b.items += Line("voucher", name, 1, -amount, 0.0, v.code, 0, "voucher"); b.v++; t.version++ }
        return mapOf("used" to amount, "voucher_remaining" to v.rest, "code" to v.code, "partial" to partial,
            "remaining" to remaining, "total" to open, "bon_no" to paid?.get("bon_no")) + openPart(t)
    }

    /** Gutschein verkaufen: neue Position auf dem Tisch (mit ihm kassiert), Code sofort gültig. */
    private fun voucherSell(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val tisch = c.str("tisch").orEmpty().trim()
        val amount = money(c.str("amount")?.toDoubleOrNull() ?: 0.0)
        if (tisch.isEmpty()) throw Fail(400, c.t("Kein Tisch.", "No table."))
        if (amount < 1) throw Fail(400, c.t("Betrag ab 1 €.", "Minimum amount 1 €."))
        var code: String
        do code = "GS-" + (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[rnd.nextInt(32)] }.joinToString("")
        while (seed.tenants.any { tn -> tn.vouchers.any { it.code == code } })
        t.vouchers += Voucher(code, amount, amount, null, c.str("recipient")?.ifBlank { null }, c.str("purchaser")?.ifBlank { null },
            c.str("email")?.ifBlank { null }, "${LocalDateTime.now().year + 3}-12-31")
        val b = t.open.getOrPut(tisch) { Bill(++billSeq, now()) }
        b.items += Line("voucher_sale", c.t("Gutschein ", "Voucher ") + code, 1, amount, 0.0, code, 0, "voucher_sale")
        b.v++
        t.version++
        return mapOf("code" to code, "amount" to amount, "tisch" to tisch, "mailed" to false,
            "pdf_url" to "http://127.0.0.1:${http?.address?.port}/voucher/$code") + openPart(t)
    }

    private fun card(c: Call): StampCard {
        val k = c.tenant.stamp_cards.find { it.code == code(c) } ?: throw notFound(c)
        if (k.revoked) throw Fail(403, c.t("Karte gesperrt.", "Card blocked."))
        return k
    }

    /** Stempel: bei `required` Stempeln wird eine Prämie frei, der Zähler beginnt von vorn. */
    private fun stamp(c: Call): Map<String, Any?> {
        c.session
        val k = card(c)
        val qty = c.int("qty") ?: 1
        if (qty < 1) throw Fail(400, c.t("Menge ungültig.", "Invalid quantity."))
        k.stamps_total += qty
        k.progress += qty
        k.rewards_open += k.progress / k.required
        k.progress %= k.required
        return cardInfo(k)
    }

    /** Freie Prämie einlösen. */
    private fun reward(c: Call): Map<String, Any?> {
        c.session
        val k = card(c)
        if (k.rewards_open < 1) throw Fail(409, c.t("Noch keine Prämie frei.", "No reward available yet."))
        k.rewards_open--
        return cardInfo(k)
    }

    /** GET /voucher/<code>: Gutschein als kleine Seite zum Drucken oder Weiterleiten. */
    private fun voucherPage(ex: HttpExchange) {
        val code = ex.requestURI.path.substringAfterLast('/').uppercase()
        val v = synchronized(this) { seed.tenants.firstNotNullOfOrNull { t -> t.vouchers.find { it.code == code }?.let { t to it } } }
        val esc = { x: String? -> x.orEmpty().replace("&", "&amp;").replace("<", "&lt;") }
        val html = v?.let { (t, v) ->
            "<!doctype html><meta charset=utf-8><title>Gutschein ${v.code}</title><h1>${esc(t.name)}</h1>" +
                "<h2>Gutschein über %.2f €</h2><p>Code: <b>${v.code}</b><br>Guthaben: %.2f €".format(v.amount, v.rest) +
                (v.recipient?.let { "<br>Für: ${esc(it)}" } ?: "") + (v.purchaser?.let { "<br>Von: ${esc(it)}" } ?: "") +
                (v.expires?.let { "<br>Gültig bis: $it" } ?: "") + "</p>"
        }
        val bytes = (html ?: "Gutschein nicht gefunden.").toByteArray()
        ex.responseHeaders.set("Content-Type", if (html != null) "text/html; charset=utf-8" else "text/plain; charset=utf-8")
        ex.sendResponseHeaders(if (html != null) 200 else 404, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // ===== Zahlung, Belege, Storno =====
    // Kartenterminal, Bank und TSE sind hier nur Stand-ins: ein Terminal-Checkout gilt beim nächsten
    // sumup_status als bezahlt; eine Echtzeitüberweisung erst nach instant_confirm (die Stand-in-Bank
    // meldet nichts von selbst); die „Signatur“ ist eine SHA-256-Kette mit laufender Nummer.

    /** Was eine Zahlung umfasst: Positionen der Rechnung mit bezahlter Menge, Rabatt, Trinkgeld. */
    private class Charge(val take: List<Pair<Line, Int>>, val discount: Double, val discountName: String?, val tip: Double) {
        val goods = take.sumOf { (l, q) -> l.unit * q }
    }

    /** Laufende Terminal- oder Überweisungszahlung; [call] ist die Anfrage, die sie gestartet hat. */
    private class Pending(val call: Call, val sessionId: Long, val type: String, val label: String) {
        var status = "pending"
        var result: Map<String, Any?>? = null
    }

    private val pending = HashMap<String, Pending>()   // "ct-…" bzw. "i<iid>" → Zahlung
    private var receiptSeq = 0L
    private var instantSeq = 0L

    private fun num(o: JsonObject, k: String) = o.get(k)?.takeUnless(JsonElement::isJsonNull)?.asDouble
    private fun Line.part(q: Int) = Line(pid, name, q, unit, vat, memo, order_id, kind)
    private fun matches(l: Line, o: JsonObject) = l.order_id == num(o, "order_id")?.toLong() && l.pid == o.get("pid")?.asString &&
        l.unit == num(o, "unit") && l.memo == (o.get("memo")?.takeUnless(JsonElement::isJsonNull)?.asString ?: "")
    private fun site() = "http://127.0.0.1:${http?.address?.port}"
    private fun bonUrl(r: Receipt) = "${site()}/bon?t=${r.token}"

    /** Offene Rechnung nach session_id; nur ohne session_id (0, Nachsenden) nach Tisch. */
    private fun openBill(c: Call): Pair<String, Bill> = c.long("session_id")?.takeIf { it != 0L }?.let { bill(c) }
        ?: c.str("tisch")?.let { k -> c.tenant.open[k]?.let { k to it } }
        ?: throw Fail(404, c.t("Tisch ist nicht mehr offen.", "Table is no longer open."))

    /** Zahlart: cash | card | eigene aus cfg.pay_types. */
    private fun payLabel(c: Call, type: String?): String = when (type) {
        "cash" -> c.t("Bar", "Cash")
        "card" -> c.t("Karte", "Card")
        else -> c.tenant.cfg.getAsJsonArray("pay_types")?.map { it.asJsonObject }?.find { it.get("code")?.asString == type }
            ?.get("name")?.asString ?: throw Fail(400, c.t("Unbekannte Zahlart.", "Unknown payment type."))
    }

    /** Zahlung berechnen, ohne zu buchen: split (all | items | amount), Rabatt, Trinkgeld. */
    private fun charge(c: Call, b: Bill): Charge {
        val t = c.tenant
        val sp = c.body.get("split")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val tip = money(num(sp, "tip") ?: num(c.body, "tip") ?: 0.0)
        if (tip < 0) throw Fail(400, c.t("Trinkgeld ungültig.", "Invalid tip."))
        val open = money(b.items.sumOf { it.qty * it.unit })
        val all = b.items.map { it to it.qty }
        var take = when (sp.get("mode")?.takeUnless(JsonElement::isJsonNull)?.asString ?: "all") {
            "all" -> all
            "items" -> {
                val n = LinkedHashMap<Line, Int>()
                for (o in sp.get("lines")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()) {
                    val l = b.items.find { matches(it, o) } ?: throw Fail(409, c.t("Position ist nicht mehr offen.", "Item is no longer open."))
                    val q = num(o, "qty")?.toInt() ?: 0
                    if (q < 1 || (n[l] ?: 0) + q > l.qty) throw Fail(400, c.t("Menge ungültig.", "Invalid quantity."))
                    n[l] = (n[l] ?: 0) + q
                }
                n.toList()
            }
            "amount" -> {
                val a = money(num(sp, "amount") ?: 0.0)
                if (a <= 0 || a > open) throw Fail(400, c.t("Teilbetrag ungültig.", "Invalid partial amount."))
                // je MwSt-Satz der offenen Positionen (eingelöste Gutscheine sind Zahlung) ein Teil im Verhältnis; der letzte nimmt den Rest
                val rates = b.items.filter { it.kind != "voucher" }.groupBy { it.vat }.mapValues { (_, ls) -> ls.sumOf { it.qty * it.unit } }.filterValues { it > 0 }
                var left = a
                rates.entries.mapIndexed { i, (v, x) -> val p = if (i == rates.size - 1) money(left) else money(a * x / rates.values.sum())
                    left -= p; Line("", c.t("Teilbetrag", "Partial amount") + " %.0f %%".format(Locale.GERMANY, v), 1, p, v, "", 0, "amount") to 1 }
            }
            else -> throw Fail(400, c.t("Unbekannte Aufteilung.", "Unknown split."))
        }
        // Bleibt nach der Auswahl nichts offen, ist es die ganze Rechnung (samt Teilzahlungen)
        if (open - take.sumOf { (l, q) -> l.unit * q } < 0.005) take = all
        val goods = take.sumOf { (l, q) -> l.unit * q }
        if (goods < 0.005) throw Fail(400, c.t("Nichts zu zahlen.", "Nothing to pay."))
        val d = c.int("discount_id")?.let { id -> t.discounts.map { it.asJsonObject }.find { it.get("id")?.asInt == id }
            ?: throw Fail(400, c.t("Unbekannter Rabatt.", "Unknown discount.")) }
        // Rabattbasis wie AppStore.discountBaseOf: nur Waren ("item") ohne no_discount; beim Teilbetrag höchstens dieser
        val pool = if (take.any { it.first !in b.items }) all else take
        val base = pool.filter { (l, _) -> l.kind == "item" && t.product(l.pid)?.no_discount != 1 }
            .sumOf { (l, q) -> l.unit * q }.coerceAtMost(goods).coerceAtLeast(0.0)
        // wie DiscountInfo.amountFor: Prozent auf Cent gerundet, fester Betrag höchstens die Basis
        val off = d?.let { o -> num(o, "percent")?.let { p -> Math.round(base * p) / 100.0 } ?: minOf(num(o, "amount") ?: 0.0, base) } ?: 0.0
        return Charge(take, money(off), d?.get("name")?.asString, tip)
    }

    /** Beleg mit laufender Nummer anlegen; TSE-Stand-in: Transaktionsnummer + Hash über vorige Signatur und Belegdaten. */
    private fun receipt(t: Tenant, tisch: String, at: String, total: Double, tip: Double, ch: Charge?, type: String, label: String,
                        staff: String, sid: Long, items: List<Line>): Receipt {
        val tl = t.till
        val no = ++tl.bonNo
        // Each signature is the SHA-256 hex of the previous signature, the new transaction number
        // and the bon number, time, total and payment type, so anyone holding the receipts can
        // recompute it; a real TSE signs each transaction inside its certified security module
        // with its own key, which this stub does not imitate.
        tl.sig = pinHash(tl.sig, ++tl.tx, "$no|$at|$total|$type")   // pinHash = sha256("<vorige>:<tx>:<daten>")
        return Receipt(++receiptSeq, no, tisch, at, total, tip, ch?.discount ?: 0.0, ch?.discountName, type, label, staff,
            newToken(), sid, items, ch == null, tl.tx, tl.sig).also { tl.receipts += it }
    }

    private fun payOut(r: Receipt) = mapOf("bon_no" to r.bon_no, "bon_token" to r.token, "bon_url" to bonUrl(r), "total" to r.total,
        "tip" to r.tip, "discount" to r.discount, "discount_name" to r.discount_name, "signed" to true, "tse" to true, "tx_number" to r.tx)

    /** Zahlung buchen: Beleg, bezahlte Positionen von der Rechnung nehmen (Teilbetrag als Minus-Zeile), Rest bleibt offen. */
    private fun book(c: Call, tisch: String, b: Bill, type: String, label: String, extra: Map<String, Any?> = emptyMap()): Map<String, Any?> {
        val t = c.tenant
        c.str("expect_v")?.let { if (it != b.v.toString()) throw Fail(409, c.t("Der Tisch wurde inzwischen geändert.", "The table has changed meanwhile.")) }
        val ch = charge(c, b)
        val staff = c.int("offline_staff_id")?.let { id -> t.staff.find { it.id == id } } ?: c.staff
        val at = c.str("client_time")?.takeIf { it.matches(Regex("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d")) } ?: now()
        val r = receipt(t, tisch, at, money(ch.goods - ch.discount + ch.tip), ch.tip, ch, type, label, staff.name, b.id, ch.take.map { (l, q) -> l.part(q) })
        for ((l, q) in ch.take) if (l in b.items) { l.qty -= q; if (l.qty == 0) b.items.remove(l) }
            else b.items += Line("", c.t("Teilzahlung Bon #${r.bon_no}", "Part payment receipt #${r.bon_no}") +
                " %.0f %%".format(Locale.GERMANY, l.vat), 1, -l.unit, l.vat, "", 0, "partial")
        val rest = money(b.items.sumOf { it.qty * it.unit })
        if (rest < 0.005) t.open.remove(tisch) else b.v++
        t.version++
        c.str("client_ref")?.takeIf { it.isNotEmpty() }?.let { t.till.refs[it] = r }
        val printed = if (c.int("receipt_printed") == 1) 0 else printBon(c, r)
        return payOut(r) + mapOf("partial" to (rest >= 0.005), "remaining" to maxOf(rest, 0.0), "printed" to printed,
            "status" to "paid", "paid" to true, "tisch" to tisch) + extra + openPart(t)
    }

    /** Schon gebucht (gleiche client_ref, z. B. Nachsenden aus der Outbox): nicht noch einmal. */
    private fun dup(c: Call) = c.str("client_ref")?.let { c.tenant.till.refs[it] }?.let { r ->
        payOut(r) + mapOf("duplicate" to true, "paid" to true, "status" to "paid", "tisch" to r.tisch) + openPart(c.tenant) }

    /** Tisch kassieren (bar, Karte, eigene Zahlart); Terminal und Überweisung laufen über sumup_start/instant_start. */
    private fun pay(c: Call): Map<String, Any?> {
        c.session
        dup(c)?.let { return it }
        val (tisch, b) = openBill(c)
        val type = c.str("payment_type").orEmpty()
        return book(c, tisch, b, type, payLabel(c, type))
    }

    /** Theke: Positionen als Abholnummer bestellen und sofort kassieren. Terminal/Überweisung starten die
     *  Zahlung; bricht sie ab, bleibt die Bestellung unter der Abholnummer offen (geparkt). */
    private fun counterPay(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        dup(c)?.let { return it }
        val type = c.str("payment_type").orEmpty()
        val later = type == "terminal" || type == "instant"
        val label = if (later) "" else payLabel(c, type)
        val body = c.body.deepCopy().apply { addProperty("tisch", "Nr. ${t.till.pickup + 1}"); addProperty("client_ref", "") }
        val tisch = order(c.with(body))["tisch"] as String
        t.till.pickup++
        val b = t.open.getValue(tisch)
        return if (later) start(c, tisch, b, type) else book(c, tisch, b, type, label)
    }

    /** Terminal-Checkout (ctid) oder Echtzeitüberweisung mit EPC-QR (iid) anlegen; gebucht wird erst bei settle. */
    private fun start(c: Call, tisch: String, b: Bill, type: String): Map<String, Any?> {
        val t = c.tenant
        val ch = charge(c, b)
        val amount = money(ch.goods - ch.discount + ch.tip)
        if (type == "terminal") {
            val term = t.terminals.find { it.id == c.int("terminal_id") } ?: throw Fail(400, c.t("Unbekanntes Terminal.", "Unknown terminal."))
            val id = "ct-" + newToken().take(12)
            // No card terminal is contacted here: the checkout only sits in memory, and the first
            // sumup_status books it through settle, whereas a real SumUp reader checkout completes
            // only after the card has been presented and approved.
            pending[id] = Pending(c, b.id, type, c.t("Karte", "Card") + " · " + term.name)
            return mapOf("ctid" to id, "amount" to amount, "status" to "pending", "tisch" to tisch) + openPart(t)
        }
        val cfg = t.cfg.getAsJsonObject("instant")?.takeIf { it.has("iban") }
            ?: throw Fail(400, c.t("Echtzeitüberweisung ist nicht eingerichtet.", "Instant transfer is not set up."))
        val iid = ++instantSeq
        val ref = "K${t.id}-$iid"
        val purpose = "${t.name} $tisch $ref".take(140)
        val (iban, bic, holder) = listOf("iban", "bic", "holder").map { cfg.get(it)?.asString.orEmpty() }
        // EPC-QR (GiroCode): Dienst, Version, Zeichensatz UTF-8, SCT, BIC, Empfänger, IBAN, Betrag, Zweck, Referenz, Text
        val epc = listOf("BCD", "002", "1", "SCT", bic, holder.take(70), iban.replace(" ", ""),
            "EUR" + "%.2f".format(Locale.ROOT, amount), "", "", purpose).joinToString("\n")
        pending["i$iid"] = Pending(c, b.id, type, c.t("Echtzeitüberweisung", "Instant transfer"))
        return mapOf("iid" to iid, "reference" to ref, "epc" to epc, "iban" to iban, "bic" to bic, "holder" to holder,
            "amount" to amount, "purpose" to purpose, "status" to "pending", "tisch" to tisch) + openPart(t)
    }

    private fun pendingFor(c: Call, id: String?): Pending {
        c.session
        return id?.let { pending[it] }?.takeIf { it.call.tenant === c.tenant } ?: throw Fail(404, c.t("Zahlung nicht gefunden.", "Payment not found."))
    }

    /** Terminal bzw. Bank meldet das Geld: mit der Start-Anfrage buchen. */
    private fun settle(p: Pending, extra: Map<String, Any?> = emptyMap()) {
        val c = p.call
        val (tisch, b) = c.tenant.bill(p.sessionId) ?: throw Fail(409, c.t("Tisch ist nicht mehr offen.", "Table is no longer open."))
        p.result = book(c, tisch, b, p.type, if (extra["manual"] == true) c.t("Überweisung (manuell)", "Transfer (manual)") else p.label, extra)
        p.status = "paid"
    }

    private fun result(p: Pending, c: Call) = (p.result ?: mapOf("paid" to false, "status" to p.status)) + openPart(c.tenant)

    private fun byToken(c: Call) = c.tenant.till.receipts.find { it.token == c.str("token") }
        ?: throw Fail(404, c.t("Beleg nicht gefunden.", "Receipt not found."))

    /** Beleg für jeden Drucker mit print_receipts vormerken (print_claim holt ihn ab); Anzahl der Aufträge. */
    private fun printBon(c: Call, r: Receipt): Int {
        val t = c.tenant
        val ps = printers(t).filter { flag(it, "print_receipts") }
        for (p in ps) t.jobs += PrintJob(t.jobs.size + 1, "receipt", c.t("Bon #${r.bon_no}", "Receipt #${r.bon_no}"), r.sessionId,
            c.device.id, bonText(t, r), p.get("id").asInt)
        return ps.size
    }

    /** Belegtext für Druckauftrag und Web-Beleg. */
    private fun bonText(t: Tenant, r: Receipt): List<String> {
        val goods = r.items.sumOf { it.qty * it.unit }
        val f = if (goods != 0.0) (r.total - r.tip) / goods else 0.0   // Anteil nach Rabatt, für die MwSt
        return listOfNotNull(t.name, t.address, if (r.storno) "*** STORNO ***" else null,
            "Bon #${r.bon_no} · ${r.tisch} · ${r.paid_at}", "Bedienung: ${r.staff}") +
            r.items.map { row("${it.qty} x ${it.name}", it.qty * it.unit) } +
            listOfNotNull(r.discount_name?.let { row("Rabatt $it", -r.discount) }, row("Trinkgeld", r.tip).takeIf { r.tip != 0.0 },
                row("SUMME EUR", r.total), r.payment_label, r.reason?.let { "Storno-Grund: $it" }) +
            // Waren, Teilbeträge und Teilzahlungen je Satz; Gutscheine tragen keine MwSt
            r.items.filter { it.vat > 0 }.groupBy { it.vat }.map { (v, ls) ->
                val g = ls.sumOf { it.qty * it.unit } * f
                row("MwSt %.0f %% von %.2f".format(Locale.GERMANY, v, g), g * v / (100 + v)) } +
            listOfNotNull("TSE-Stand-in (keine echte TSE): TX ${r.tx} · ${r.sig.take(16)}", t.legal_line)
    }

    /** Bewirtungsbeleg: Kundendaten am Beleg speichern; die url öffnet /rechnung dieses Stand-ins. */
    private fun customer(c: Call): Map<String, Any?> {
        c.session
        val r = byToken(c)
        if (c.str("name").isNullOrBlank()) throw Fail(400, c.t("Bitte Name oder Firma angeben.", "Please enter a name or company."))
        r.customer = listOf("name", "address", "anlass", "personen").associateWith { c.str(it).orEmpty().trim() }
        return mapOf("url" to "${site()}/rechnung?t=${r.token}")
    }

    /** GET /bon?t=… (Beleg) und /rechnung?t=… (Bewirtungsbeleg): einfache HTML-Seiten. */
    private fun page(ex: HttpExchange) {
        val q = ex.requestURI.rawQuery.orEmpty().split('&').map { it.split('=', limit = 2) }
        val tok = q.firstOrNull { it[0] == "t" }?.getOrNull(1)
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val html = synchronized(this) {
            val t = seed.tenants.find { tt -> tt.till.receipts.any { it.token == tok } }
            val r = t?.till?.receipts?.find { it.token == tok }
            val cu = r?.customer.takeIf { ex.requestURI.path.startsWith("/rechnung") }
            when {
                r == null -> "<p>Beleg nicht gefunden.</p>"
                else -> (cu?.let { "<h2>Bewirtungsbeleg</h2><p>Name/Firma: ${esc(it["name"]!!)}<br>Anschrift: ${esc(it["address"]!!)}<br>" +
                    "Anlass der Bewirtung: ${esc(it["anlass"]!!)}<br>Bewirtete Personen: ${esc(it["personen"]!!)}</p>" } ?: "") +
                    "<pre>" + esc(bonText(t!!, r).joinToString("\n")) + "</pre>" +
                    (if (cu != null) "<p>Ort, Datum, Unterschrift: ______________________</p>" else "")
            }
        }
        val bytes = "<!doctype html><meta charset=utf-8><title>Beleg</title><body>$html</body>".toByteArray()
        ex.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
        ex.sendResponseHeaders(if (html.startsWith("<p>Beleg nicht")) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun receiptInfo(r: Receipt) = mapOf("id" to r.id, "bon_no" to r.bon_no, "tisch" to r.tisch, "paid_at" to r.paid_at,
        "total" to r.total, "tip" to r.tip, "payment_type" to r.payment_type, "payment_label" to r.payment_label, "staff" to r.staff,
        "bon_url" to bonUrl(r), "storno" to r.storno, "storniert" to r.storniert, "partial" to r.partial,
        "tse" to "TSE-Stand-in · TX ${r.tx} · ${r.sig.take(16)}", "items" to r.items.map(::itemInfo))

    /** Belege des laufenden Geschäftstags (Beginn cfg.business_day_start), neueste zuerst. */
    private fun receipts(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val from = java.time.LocalTime.parse(t.cfg.get("business_day_start")?.asString ?: "00:00").toSecondOfDay().toLong()
        fun day(ts: String) = LocalDateTime.parse(ts.replace(' ', 'T')).minusSeconds(from).toLocalDate()
        val today = day(now())
        return mapOf("receipts" to t.till.receipts.filter { day(it.paid_at) == today }.reversed().map(::receiptInfo))
    }

    /** Storno eines Belegs (session_id = Beleg-id): ganz oder die Positionen in lines; reopen legt sie wieder auf den Tisch. */
    private fun storno(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val r = t.till.receipts.find { it.id == c.long("session_id") && !it.storno } ?: throw Fail(404, c.t("Beleg nicht gefunden.", "Receipt not found."))
        if (r.storniert) throw Fail(409, c.t("Beleg ist schon storniert.", "Receipt is already cancelled."))
        val rows = c.body.get("lines")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        val back = IntArray(r.items.size) { if (rows.isEmpty()) r.items[it].qty - r.back[it] else 0 }
        for (o in rows) {
            val i = r.items.indices.find { matches(r.items[it], o) } ?: throw Fail(404, c.t("Position nicht auf dem Beleg.", "Item not on the receipt."))
            back[i] += num(o, "qty")?.toInt() ?: 0
        }
        if (back.indices.any { back[it] < 0 || back[it] > r.items[it].qty - r.back[it] } || back.sum() == 0)
            throw Fail(400, c.t("Menge ungültig.", "Invalid quantity."))
        back.indices.forEach { r.back[it] += back[it] }
        val whole = r.items.indices.all { r.back[it] == r.items[it].qty }
        // Teilstorno: Positionen abzüglich ihres Rabattanteils; das letzte Storno nimmt den Rest samt Trinkgeld
        val goods = r.items.sumOf { it.qty * it.unit }
        val amount = if (whole) money(r.total - r.refunded) else money(back.indices.sumOf { back[it] * r.items[it].unit } * (r.total - r.tip) / goods)
        r.refunded = money(r.refunded + amount)
        r.storniert = whole
        r.partial = !whole
        val lines = back.indices.filter { back[it] > 0 }.map { r.items[it].part(back[it]) }
        val s = receipt(t, r.tisch, now(), -amount, if (whole) -r.tip else 0.0, null, r.payment_type, r.payment_label, c.staff.name,
            r.sessionId, lines.map { it.part(-it.qty) })
        s.partial = !whole
        s.reason = c.str("reason")?.trim()?.ifEmpty { null }
        // Rabattanteil: Positionen + Rabatt + Trinkgeld = Summe des Storno-Bons
        s.discount_name = r.discount_name; s.discount = money(s.items.sumOf { it.qty * it.unit } + s.tip - s.total)
        if (c.int("reopen") == 1) {
            val b = t.open.getOrPut(r.tisch) { Bill(++billSeq, now()) }
            for (l in lines) b.items.find { it.order_id == l.order_id && it.pid == l.pid && it.name == l.name && it.unit == l.unit &&
                it.memo == l.memo && it.kind == l.kind }?.let { it.qty += l.qty } ?: b.items.add(l)
            b.v++
            t.version++
        }
        return mapOf("bon_no" to s.bon_no, "signed" to true, "tse" to true, "tx_number" to s.tx, "total" to s.total,
            "partial" to !whole, "printed" to printBon(c, s)) + openPart(t)
    }

    // ===== Offline-Betrieb: LAN-Hub und Nachtrag =====

    /** Block `lan` für jedes Gerät des Betriebs: Hub (lan_hub, sonst erstes Gerät mit lan_ip), Adresse 127.0.0.1
     *  (der Stand-in läuft nur auf loopback), Port 8723, Geheimnis und Datum des Tages. Merkt die gemeldete lan_ip. */
    private fun lanPart(c: Call): Map<String, Any?> {
        val d = c.deviceOrNull ?: return emptyMap()
        c.str("lan_ip")?.let { d.lan_ip = it }
        val t = tenant(d.tenant_id)
        val mine = devices.filter { it.tenant_id == t.id }
        val hub = mine.find { it.id == t.lan_hub } ?: mine.firstOrNull { it.lan_ip != null } ?: return emptyMap()
        val date = java.time.LocalDate.now().toString()
        val key = t.lanKey?.takeIf { it.first == date } ?: (date to newToken()).also { t.lanKey = it }
        return mapOf("lan" to mapOf("hub_device_id" to hub.id, "hub_name" to hub.name, "hub_ip" to "127.0.0.1", "port" to 8723,
            "secret" to key.second, "date" to date, "me_is_hub" to (hub.id == d.id)))
    }

    /** Ein Nachtrag wurde abgelehnt: orig_action, body (JSON-Text), error, client_time aufbewahren. */
    private fun syncError(c: Call): Map<String, Any?> {
        val e = listOf("orig_action", "body", "error", "client_time").associateWith { c.str(it) } + ("device_id" to c.device.id)
        syncErrors += e
        println("Nachtrag abgelehnt (${c.device.name}): ${e["orig_action"]} – ${e["error"]}")
        return emptyMap()
    }

    // ===== Kassenbuch, Berichte, Tagesabschluss, Kiosk =====
    // Alle Zahlen aus den Belegen des Geschäftstags (Beginn cfg.business_day_start) und den Kassenbuch-Buchungen.

    /** Kiosk-Meldung des Geräts merken; der Befehl der Verwaltung geht mit, bis das Gerät ihn erfüllt meldet.
     *  Eine lokale Wahl am Gerät (kiosk_set) geht vor und verwirft ihn. */
    private fun kioskPart(c: Call): Map<String, Any?> {
        val d = c.device
        c.str("kiosk")?.let { d.kiosk = it }
        if (c.str("kiosk_set") != null) d.kiosk_cmd = null
        d.kiosk_cmd?.let { k -> if (d.kiosk == if (k.release == true) "none" else if (k.on == true) "on" else "off") d.kiosk_cmd = null }
        return mapOf("kiosk" to d.kiosk_cmd)
    }

    private fun businessDay(t: Tenant, ts: String): String {
        val from = java.time.LocalTime.parse(t.cfg.get("business_day_start")?.asString ?: "00:00").toSecondOfDay().toLong()
        return LocalDateTime.parse(ts.replace(' ', 'T')).minusSeconds(from).toLocalDate().toString()
    }
    private fun today(t: Tenant) = businessDay(t, now())
    private fun dayReceipts(t: Tenant, day: String) = t.till.receipts.filter { businessDay(t, it.paid_at) == day }

    /** Angefragter Geschäftstag (date, Vorgabe heute). */
    private fun day(c: Call): String = c.str("date")?.takeIf { it.isNotBlank() }?.let {
        try { java.time.LocalDate.parse(it).toString() } catch (_: Exception) { throw Fail(400, c.t("Datum ungültig.", "Invalid date.")) }
    } ?: today(c.tenant)

    /** Bargeld eines Tags: Anfangsbestand (Rest nach dem letzten Abschluss davor) + Bar-Umsatz + Einlagen − Entnahmen. */
    private fun cash(t: Tenant, day: String): Map<String, Any?> {
        val prev = t.till.closes.filterKeys { it < day }.maxByOrNull { it.key }
        val start = prev?.value?.let { money((it.counted ?: it.expected) - it.lift) } ?: 0.0
        val sales = money(dayReceipts(t, day).filter { it.payment_type == "cash" }.sumOf { it.total })
        val moves = t.till.moves.filter { it.day == day }
        val inSum = money(moves.filter { it.kind == "in" }.sumOf { it.amount })
        val out = money(moves.filter { it.kind == "out" }.sumOf { it.amount })
        return mapOf("date" to day, "start" to start, "start_from" to prev?.key, "sales" to sales, "in" to inSum, "out" to out,
            "expected" to money(start + sales + inSum - out), "moves" to moves.reversed())
    }

    private fun cashMove(c: Call): Map<String, Any?> {
        val s = c.staff
        val t = c.tenant
        val kind = c.str("kind")
        val amount = money(c.str("amount")?.toDoubleOrNull() ?: 0.0)
        val reason = c.str("reason").orEmpty().trim()
        val day = today(t)
        when {
            kind != "in" && kind != "out" -> throw Fail(400, c.t("Unbekannte Buchungsart.", "Unknown entry type."))
            amount <= 0 -> throw Fail(400, c.t("Betrag eingeben", "Enter an amount"))
            reason.isEmpty() -> throw Fail(400, c.t("Bitte einen Grund angeben.", "Please give a reason."))
            day in t.till.closes -> throw Fail(409, c.t("Der Tag ist schon abgeschlossen.", "The day is already closed."))
        }
        val expected = cash(t, day)["expected"] as Double
        if (kind == "out" && amount > expected)
            throw Fail(409, c.t("So viel Bargeld ist nicht in der Kasse (Soll %.2f €).", "Not that much cash in the drawer (expected € %.2f).").format(Locale.GERMANY, expected))
        val m = CashMoveLog(t.till.moves.size + 1, kind!!, amount, reason, c.str("note")?.trim()?.ifEmpty { null }, s.name, now(), day)
        t.till.moves += m
        val label = if (kind == "in") c.t("Einlage", "Cash in") else c.t("Entnahme", "Cash out")
        printText(c, "cash", "$label #${m.id}", listOfNotNull(t.name, "$label #${m.id} · ${m.at}", c.t("Bedienung: ", "Staff: ") + s.name,
            zeile(reason, if (kind == "in") amount else -amount), m.note))
        return mapOf("status" to cash(t, day), "id" to m.id, "kind" to kind, "amount" to amount)
    }

    private fun zeile(a: String, x: Double) = a.take(30).padEnd(31) + "%9.2f".format(Locale.GERMANY, x)

    /** Tagesbericht (DayReport der App) und sein Drucktext: nach MwSt-Satz, Zahlart und Bedienung, Bargeld, Abschluss. */
    private fun dayReport(c: Call, day: String): Pair<Map<String, Any?>, List<String>> {
        val t = c.tenant
        val rs = dayReceipts(t, day)
        // MwSt je Satz aus den Positionen, jeder Beleg mit seinem Anteil nach Rabatt (ohne Trinkgeld)
        val vat = rs.flatMap { r ->
            val goods = r.items.sumOf { it.qty * it.unit }
            val f = if (goods != 0.0) (r.total - r.tip) / goods else 0.0
            r.items.map { it.vat to it.qty * it.unit * f }
        }.groupBy({ it.first }, { it.second }).map { (rate, xs) ->
            val gross = money(xs.sum()); val net = money(gross * 100 / (100 + rate))
            mapOf("rate" to rate, "net" to net, "tax" to money(gross - net), "gross" to gross)
        }.filter { Math.abs(it["gross"] as Double) >= 0.005 }.sortedByDescending { it["rate"] as Double }
        val pay = rs.groupBy { it.payment_label }.map { (l, xs) -> mapOf("label" to l, "n" to xs.count { !it.storno }, "sum" to money(xs.sumOf { it.total })) }
        val staff = rs.groupBy { it.staff }.map { (n, xs) ->
            mapOf("name" to n, "n" to xs.count { !it.storno }, "sum" to money(xs.sumOf { it.total - it.tip }), "tip" to money(xs.sumOf { it.tip })) }
        val cash = cash(t, day) - "moves" - "date" - "start_from"
        val z = t.till.closes[day]
        val closed = z?.let { mapOf("z" to it.z, "at" to it.at, "by" to it.by, "counted" to it.counted, "diff" to it.counted?.let { n -> money(n - it.expected) }) }
        val total = money(rs.sumOf { it.total - it.tip })
        val r = mapOf("date" to day, "business_date" to day, "closed" to closed, "n" to rs.count { !it.storno }, "n_storno" to rs.count { it.storno },
            "total" to total, "net" to money(vat.sumOf { it["net"] as Double }), "tax" to money(vat.sumOf { it["tax"] as Double }),
            "tip" to money(rs.sumOf { it.tip }), "vat" to vat, "pay" to pay, "staff" to staff, "cash" to cash,
            "open_tables" to t.open.size, "tse" to true, "tse_failed" to 0)
        val text = listOf(t.name, c.t("Geschäftstag ", "Business day ") + day, zeile(c.t("Umsatz", "Sales"), total)) +
            vat.map { zeile("MwSt %.0f %%: %.2f netto".format(Locale.GERMANY, it["rate"], it["net"]), it["tax"] as Double) } +
            pay.map { zeile("${it["label"]} (${it["n"]})", it["sum"] as Double) } + staff.map { zeile("${it["name"]} (${it["n"]})", it["sum"] as Double) } +
            zeile(c.t("Bar Soll", "Expected cash"), cash["expected"] as Double) +
            listOfNotNull(z?.let { "Z-Nr. ${it.z} · ${it.at}" }, z?.counted?.let { zeile(c.t("Gezählt", "Counted"), it) },
                closed?.get("diff")?.let { zeile(c.t("Differenz", "Difference"), it as Double) }, z?.let { zeile(c.t("Abschöpfung", "Lift"), it.lift) })
        return r to text
    }

    /** Tagesabschluss (Z): einmal je Geschäftstag; gezähltes Bargeld gegen Soll, Abschöpfung höchstens das Bargeld. */
    private fun dayClose(c: Call): Map<String, Any?> {
        val s = c.staff
        val t = c.tenant
        val day = day(c)
        val counted = c.str("counted")?.toDoubleOrNull()?.let(::money)
        val lift = money(c.str("lift")?.toDoubleOrNull() ?: 0.0)
        val expected = cash(t, day)["expected"] as Double
        t.till.closes[day]?.let { throw Fail(409, c.t("Der Tag ist schon abgeschlossen (Z-Nr. ${it.z}).", "The day is already closed (Z no. ${it.z}).")) }
        when {
            day > today(t) -> throw Fail(400, c.t("Der Tag hat noch nicht begonnen.", "The day has not started yet."))
            (counted ?: 0.0) < 0 || lift < 0 -> throw Fail(400, c.t("Betrag ungültig.", "Invalid amount."))
            lift > (counted ?: expected) -> throw Fail(400, c.t("Abschöpfung höher als das Bargeld in der Kasse.", "Lift exceeds the cash in the drawer."))
        }
        t.till.closes[day] = DayClose(++t.till.z, now(), s.name, counted, expected, lift, c.str("note").orEmpty().trim())
        val (r, text) = dayReport(c, day)
        val printed = if (c.int("print") == 1) printText(c, "report", c.t("Z-Bon ", "Z report ") + t.till.z, text) else 0
        return r + mapOf("z_new" to t.till.z, "printed" to printed)
    }

    /** Abrechnung der angemeldeten Bedienung für heute: Umsatz und Trinkgeld, bar und unbar. */
    private fun myReport(c: Call): Map<String, Any?> {
        val s = c.staff
        val t = c.tenant
        val day = today(t)
        val rs = dayReceipts(t, day).filter { it.staff == s.name }
        val (bar, unbar) = rs.partition { it.payment_type == "cash" }
        fun sum(xs: List<Receipt>) = money(xs.sumOf { it.total - it.tip })
        fun tip(xs: List<Receipt>) = money(xs.sumOf { it.tip })
        val rep = mapOf("n" to rs.count { !it.storno }, "sum" to sum(rs), "tip" to tip(rs), "cash" to sum(bar), "card" to sum(unbar),
            "tip_cash" to tip(bar), "tip_card" to tip(unbar))
        val printed = if (c.int("print") != 1) 0 else printText(c, "report", c.t("Abrechnung ", "Report ") + s.name,
            listOf(t.name, c.t("Abrechnung ", "Report ") + "${s.name} · $day", zeile(c.t("Umsatz bar", "Cash sales"), sum(bar)),
                zeile(c.t("Umsatz unbar", "Card sales"), sum(unbar)), zeile(c.t("Trinkgeld", "Tips"), tip(rs))))
        return mapOf("date" to day, "name" to s.name, "report" to rep, "printed" to printed)
    }

    /** Text für jeden Drucker mit print_receipts vormerken; Anzahl der Aufträge. */
    private fun printText(c: Call, kind: String, title: String, text: List<String>): Int {
        val t = c.tenant
        val ps = printers(t).filter { flag(it, "print_receipts") }
        for (p in ps) t.jobs += PrintJob(t.jobs.size + 1, kind, title, 0, c.device.id, text, p.get("id").asInt)
        return ps.size
    }

    // ===== Drucker, Druckaufträge, Druckstation =====
    // Aufträge bleiben in Tenant.jobs (für print_jobs); print_claim gibt sie als ESC/POS (base64) an eine
    // Druckstation, print_ack meldet das Ergebnis. Drucker gibt es hier nur auf 127.0.0.0/8.

    private val stations = HashMap<Int, Long>()   // Gerät → letzte Abholung (Druckstation online)

    private fun printers(t: Tenant) = t.printers.map { it.asJsonObject }
    private fun flag(p: JsonObject, k: String) = p.get(k)?.asBoolean == true
    private fun row(a: String, x: Double) = a.take(30).padEnd(31) + "%9.2f".format(Locale.GERMANY, x)

    /** Küchenbons einer Bestellung (mit [storno] = Grund: Storno-Bons): jede Position an den Drucker ihrer Kategorie bzw. ihres
     *  Reiters, wenn der Bons druckt; sonst (nicht zugeordnet) an jeden Drucker mit „Bons drucken“. Ein Auftrag je Drucker; ihre Anzahl. */
    private fun kitchenJobs(c: Call, tisch: String, b: Bill, lines: List<Line>, takeaway: Boolean, storno: String? = null): Int {
        val t = c.tenant
        val n = t.jobs.size
        val bons = printers(t).filter { flag(it, "print_bons") }.map { it.get("id").asInt }
        fun target(pid: String) = t.menu.firstNotNullOfOrNull { tab -> tab.cats.find { ct -> ct.products.any { it.id == pid } }
            ?.let { it.printer_id ?: tab.printer_id } }?.takeIf { it in bons }
        val head = listOfNotNull("$tisch · ${now().substring(11, 16)} · ${c.staff.name}", c.t("MITNAHME", "TAKEAWAY").takeIf { takeaway },
            storno?.let { c.t("*** STORNO *** Grund: $it", "*** VOID *** Reason: $it") })
        for (p in printers(t).filter { flag(it, "print_bons") }) {
            val id = p.get("id").asInt
            val mine = lines.filter { target(it.pid).let { to -> to == null || to == id } }
            if (mine.isNotEmpty()) t.jobs += PrintJob(t.jobs.size + 1, "kitchen", (if (storno != null) c.t("Storno-", "Void ") else "") +
                c.t("Bon $tisch", "Ticket $tisch") + " · " + p.get("name").asString, b.id, c.device.id, head + mine.flatMap { listOf("${it.qty} x ${it.name}") +
                listOfNotNull(it.memo.takeIf { m -> m.isNotEmpty() }?.let { m -> "   > $m" }) }, id)
        }
        return t.jobs.size - n
    }

    /** Drucker anlegen (Suche in der App); gleicher host:port → den vorhandenen melden (exists). */
    private fun printerAdd(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val name = c.str("name").orEmpty().trim()
        val host = c.str("host").orEmpty().trim()
        val port = c.int("port") ?: 9100
        if (name.isEmpty()) throw Fail(400, c.t("Bitte einen Namen angeben.", "Please enter a name."))
        if (!host.matches(Regex("127(\\.\\d{1,3}){3}")))
            throw Fail(400, c.t("Stand-in: nur Drucker auf 127.0.0.0/8.", "Stand-in: printers on 127.0.0.0/8 only."))
        val old = printers(t).find { it.get("host")?.asString == host && it.get("port")?.asInt == port }
        val p = old ?: JsonObject().apply {
            addProperty("id", (seed.tenants.flatMap { printers(it) }.maxOfOrNull { it.get("id").asInt } ?: 0) + 1)
            addProperty("name", name); addProperty("host", host); addProperty("port", port)
            addProperty("width_chars", c.int("width_chars") ?: 42)
            addProperty("print_bons", c.int("print_bons") == 1); addProperty("print_receipts", c.int("print_receipts") == 1)
            t.printers.add(this)
            t.menuVersion++                   // printer_list gehört zur Karte
        }
        return mapOf("id" to p.get("id").asInt, "name" to p.get("name").asString, "exists" to (old != null),
            "printers" to t.printers.size(), "printer_list" to t.printers)
    }

    /** Die letzten 50 Aufträge, neueste zuerst; retry = fehlgeschlagenen Auftrag wieder einreihen. */
    private fun printJobs(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        c.int("retry")?.let { id -> t.jobs.find { it.id == id && it.status == "error" }?.apply { status = "pending"; error = null; agent = null } }
        val names = printers(t).associate { it.get("id").asInt to it.get("name").asString }
        return mapOf("jobs" to t.jobs.reversed().take(50).map { j ->
            mapOf("id" to j.id, "status" to (if (j.status == "claimed") "pending" else j.status), "title" to j.title, "kind" to j.kind,
                "created_at" to j.created_at, "printer" to names[j.printerId], "agent" to j.agent, "error" to j.error) },
            "agents_online" to stationsOnline(t).map { it.name })
    }

    /** Druck-Warnungen (state, bootstrap): fehlgeschlagene und seit über 2 min wartende Aufträge, Druckstation online. */
    private fun alerts(t: Tenant): Map<String, Any?> =
        mapOf("failed" to t.jobs.count { it.status == "error" },
            "queued_old" to t.jobs.count { it.status != "done" && it.status != "error" && it.created_at < ago(2) },
            "agent_online" to stationsOnline(t).isNotEmpty(),
            "last_error" to t.jobs.lastOrNull { it.status == "error" }?.error)

    /** Geräte des Betriebs, die in der letzten Minute Aufträge abgeholt haben. */
    private fun stationsOnline(t: Tenant): List<Device> {
        val since = System.currentTimeMillis() - 60_000
        return devices.filter { it.tenant_id == t.id && (stations[it.id] ?: 0L) > since }
    }

    /** Druckstation holt bis zu max Aufträge ab: offene und solche, deren Abholung 60 s unbestätigt blieb. */
    private fun printClaim(c: Call): Map<String, Any?> {
        val t = c.tenant
        val now = System.currentTimeMillis()
        stations[c.device.id] = now
        val ps = printers(t)
        val out = t.jobs.filter { it.status == "pending" || it.status == "claimed" && now - it.claimedAt > 60_000 }
            .take(c.int("max") ?: 5).mapNotNull { j ->
                val p = ps.find { it.get("id").asInt == j.printerId }
                if (p == null) { j.status = "error"; j.error = c.t("Kein Drucker", "No printer"); return@mapNotNull null }
                j.status = "claimed"; j.claimedAt = now; j.agent = c.device.name
                val copies = p.get(if (j.kind == "kitchen") "bon_copies" else "receipt_copies")?.asInt ?: 1
                mapOf("id" to j.id, "kind" to j.kind, "title" to j.title, "printer" to p.get("name").asString, "host" to p.get("host").asString,
                    "port" to (p.get("port")?.asInt ?: 9100), "copies" to copies, "data" to Base64.getEncoder().encodeToString(escpos(j, p)))
            }
        return mapOf("jobs" to out)
    }

    /** Ergebnisse der Druckstation: ok → done, release → wieder offen, sonst error mit Meldung. */
    private fun printAck(c: Call): Map<String, Any?> {
        val t = c.tenant
        for (o in c.body.get("results")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()) {
            val j = t.jobs.find { it.id == num(o, "id")?.toInt() && it.status == "claimed" } ?: continue
            when {
                o.get("ok")?.asBoolean == true -> j.status = "done"
                o.get("release")?.asBoolean == true -> { j.status = "pending"; j.agent = null }
                else -> { j.status = "error"; j.error = o.get("error")?.takeIf { it.isJsonPrimitive }?.asString ?: "?" }
            }
        }
        return emptyMap()
    }

    /** Auftrag → ESC/POS: Titel mittig, fett, doppelt groß; Zeilen links; Fußtext der Belege; Vorschub und Schnitt. */
    private fun escpos(j: PrintJob, p: JsonObject): ByteArray {
        val o = ByteArrayOutputStream()
        fun cmd(vararg b: Int) = o.write(ByteArray(b.size) { b[it].toByte() })
        fun line(s: String) = o.write((s + "\n").toByteArray(CP858))
        cmd(0x1B, 0x40, 0x1B, 0x61, 1, 0x1B, 0x45, 1, 0x1D, 0x21, 0x11)    // ESC @, ESC a 1, ESC E 1, GS ! 0x11
        line(j.title)
        cmd(0x1B, 0x45, 0, 0x1D, 0x21, 0, 0x1B, 0x61, 0)                    // normal, links
        j.text.forEach(::line)
        p.get("footer_text")?.asString?.takeIf { j.kind == "receipt" && it.isNotEmpty() }?.let { cmd(0x1B, 0x61, 1); line(it) }
        cmd(0x1B, 0x64, 4)                                                     // ESC d 4: Vorschub
        if (p.get("cut")?.asBoolean != false) cmd(0x1D, 0x56, 0x41, 3)       // GS V 65 3: Schnitt
        return o.toByteArray()
    }

    companion object {
        const val PATH = "/api/pos"
        private val CP858 = java.nio.charset.Charset.forName("IBM00858")   // CP850 mit € auf 0xD5
        private val rnd = SecureRandom()

        @JvmStatic fun defaultSeed(): String =
            PosServer::class.java.getResource("/seed.json")!!.readText()

        /** Aufruf: PosServer [port, Vorgabe 8080] [seed.json]. Bindet nur 127.0.0.1. */
        @JvmStatic fun main(args: Array<String>) {
            val server = PosServer(args.getOrNull(1)?.let { File(it).readText() } ?: defaultSeed())
            server.verbose = true
            val port = server.start(args.getOrNull(0)?.toInt() ?: 8080)
            println("POS-Stand-in läuft: http://127.0.0.1:$port$PATH")
        }
    }
}
