// Stand-in für den POS-Server (nicht der echte Server): ein kleiner HTTP-Server für Tests und den
// Start auf dem Rechner. Er beantwortet `POST /api/pos?action=<name>` mit JSON wie ApiClient es
// erwartet, mit echter Logik über einen Zustand im Speicher, der aus seed.json geladen wird.
// Tokens: `Authorization: Bearer <device_token>`, `X-Staff-Token: <staff_token>`; Sprache `X-Lang`.
// Fehler: `{"ok":false,"error":"…"}` mit HTTP-Status (401 = Token fehlt/ungültig).
// Dazu `GET /voucher/<code>`: eine kleine Gutschein-Seite (pdf_url von voucher_sell).
package de.quarerix.kasse.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Fachlicher Fehler → `{"ok":false,"error":message}` mit [status]. */
class Fail(val status: Int, message: String) : Exception(message)

class PosServer @JvmOverloads constructor(seedJson: String = defaultSeed()) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    val seed: Seed = gson.fromJson(seedJson, Seed::class.java)
    val devices get() = seed.devices
    val staffTokens = HashMap<String, StaffSession>()
    val tickets = ArrayList<Ticket>()
    var verbose = false
    private var billSeq = 0L                 // id der offenen Rechnungen (session_id)
    private var orderSeq = 0L                // order_id
    private var http: HttpServer? = null

    init {
        // PINs nur als Hash behalten
        for (t in seed.tenants) for (s in t.staff) { s.pin?.let { s.setPin(t.pin_salt, it) }; s.pin = null }
        // Rufe im Seed: "vor n Minuten" → Uhrzeit ab jetzt
        for (t in seed.tenants) for (w in t.calls) {
            w.ago?.let { w.at = ago(it) }; w.done_ago?.let { w.done_at = ago(it) }; w.ago = null; w.done_ago = null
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
    )

    // ===== Start / Stop =====

    /** Startet auf 127.0.0.1:[port] (0 = freier Port) und gibt den gebundenen Port zurück. */
    @JvmOverloads fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { handle(it) }   // auch falsche Pfade bekommen JSON
        s.createContext("/voucher/") { voucherPage(it) }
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
            200 to mapOf("ok" to true) + synchronized(this) { fn(call) }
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
            val items = b.items.map { mapOf("pid" to it.pid, "name" to it.name, "qty" to it.qty, "unit" to it.unit,
                "total" to money(it.qty * it.unit), "vat" to it.vat, "memo" to it.memo, "order_id" to it.order_id, "kind" to it.kind) }
            mapOf("id" to b.id, "since" to b.since, "total" to money(b.items.sumOf { it.qty * it.unit }),
                "items" to items, "n" to b.items.sumOf { it.qty }, "v" to b.v.toString())
        },
        "viewing" to t.viewing.mapValues { (_, v) -> val d = devices.find { it.id == v.deviceId }
            mapOf("device" to d?.name.orEmpty(), "seat" to (d?.seat ?: 0), "staff" to v.staffName) })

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
        return mapOf("tenant" to tenantInfo(t), "device" to deviceInfo(c.device), "hint" to t.hint, "app" to seed.app,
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

    private fun bootstrap(c: Call): Map<String, Any?> {
        val t = c.tenant
        return mapOf("tenant" to tenantInfo(t), "device" to deviceInfo(c.device), "staff" to staffInfo(c.staff),
            "tse" to false, "version" to t.version, "menu_version" to t.menuVersion, "app" to seed.app) +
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
        val out = mapOf("changed" to changed, "version" to t.version, "menu_version" to t.menuVersion, "app" to seed.app)
        return if (changed) out + tablePart(t) else out
    }

    private fun bill(c: Call): Pair<String, Bill> = c.long("session_id")?.let { c.tenant.bill(it) }
        ?: throw Fail(404, c.t("Tisch ist nicht mehr offen.", "Table is no longer open."))

    /** Bestellung auf einen Tisch: legt die offene Rechnung an oder erweitert sie. */
    private fun order(c: Call): Map<String, Any?> {
        c.session
        val t = c.tenant
        val tisch = c.str("tisch").orEmpty().trim()
        val ref = c.str("client_ref").orEmpty()
        if (tisch.isEmpty()) throw Fail(400, c.t("Kein Tisch.", "No table."))
        // Schon gebucht (z. B. Nachsenden aus der Outbox): nicht noch einmal
        t.orders[ref]?.let { return mapOf("duplicate" to true, "order_id" to it, "bons" to 0, "tisch" to tisch) + openPart(t) }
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
            val vat = if (takeaway) p.vat_takeaway ?: p.vat else p.vat
            Line(p.id, name, qty, unit, vat, o.get("comment")?.takeUnless(JsonElement::isJsonNull)?.asString.orEmpty(), oid)
        }
        orderSeq = oid
        val b = t.open.getOrPut(tisch) { Bill(++billSeq, now()) }
        for (l in lines) {
            // gleiche Ware mit gleichem Preis und Notiz in dieser Bestellung zusammenfassen
            val same = b.items.find { it.order_id == oid && it.pid == l.pid && it.name == l.name && it.unit == l.unit && it.memo == l.memo && it.vat == l.vat }
            if (same != null) same.qty += l.qty else b.items += l
        }
        b.v++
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
        val qty = c.int("qty") ?: 1
        if (qty < 1 || qty > l.qty) throw Fail(400, c.t("Menge ungültig.", "Invalid quantity."))
        l.qty -= qty
        if (l.qty == 0) b.items.remove(l)
        t.voids += VoidLog(now(), b.id, l.order_id, l.pid, qty, reason, s.staffId)
        val empty = b.items.isEmpty()
        if (empty) t.open.remove(tisch) else b.v++
        t.version++
        return mapOf("void_id" to t.voids.size, "remaining" to money(b.items.sumOf { it.qty * it.unit }), "empty" to empty,
            "bons" to 0, "tisch" to tisch) + openPart(t)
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
        val jobs = c.tenant.jobs
        jobs += PrintJob(jobs.size + 1, "preview", c.t("Zwischenrechnung Tisch $tisch", "Interim bill table $tisch"), b.id, c.device.id)
        return emptyMap()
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
        c.tenant.vouchers.find { it.code == code }?.let { return voucherInfo(it) }
        c.tenant.stamp_cards.find { it.code == code }?.let { return cardInfo(it) }
        return mapOf("found" to false, "code" to code, "message" to c.t("Code nicht gefunden.", "Code not found."))
    }

    /** Gutschein auf eine offene Rechnung einlösen, auch teilweise (amount leer/0 = so viel wie möglich).
     *  Als negative Position (kind voucher); deckt er den Rest, ist der Tisch bezahlt. */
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
        v.rest = money(v.rest - amount)
        b.items += Line("voucher", c.t("Gutschein ", "Voucher ") + v.code, 1, -amount, 0.0, v.code, 0, "voucher")
        val remaining = money(open - amount)
        val partial = remaining > 0
        if (partial) b.v++ else { t.open.remove(tisch); t.bonNo++ }
        t.version++
        return mapOf("used" to amount, "voucher_remaining" to v.rest, "code" to v.code, "partial" to partial,
            "remaining" to remaining, "total" to open, "bon_no" to t.bonNo.takeIf { !partial }) + openPart(t)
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

    companion object {
        const val PATH = "/api/pos"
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
