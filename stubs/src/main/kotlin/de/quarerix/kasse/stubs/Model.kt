// Stand-in für den POS-Server (nicht der echte Server): Daten des Seeds (seed.json) und der
// Zustand im Speicher. Alle Konstruktor-Parameter haben Vorgaben, damit Gson den parameterlosen
// Konstruktor nimmt und fehlende Schlüssel ihre Vorgabe behalten. Feldnamen = JSON-Namen der App.
package de.quarerix.kasse.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest

class Seed(
    val accounts: List<Account> = emptyList(),
    val tenants: List<Tenant> = emptyList(),
    val devices: MutableList<Device> = mutableListOf(),
    val app: JsonObject? = null,             // AppVersionInfo für staff/bootstrap/state
)

/** Ein Login (E-Mail + Passwort) mit einem oder mehreren Betrieben. */
class Account(val email: String = "", val password: String = "", val tenants: List<Int> = emptyList())

class Tenant(
    val id: Int = 0, val name: String = "", val slug: String = "",
    val address: String? = null, val legal_line: String? = null,
    val demo: Boolean = false,               // Demo-Betrieb: jede PIN gilt
    val admin_password: String = "",         // für staff_pin_setup
    val pin_salt: String = "",
    val hint: String? = null,                // Hinweis unter der Personalliste
    val mode: String = "table",              // Vorgabe: table | counter
    val counter_takeaway: Boolean = false,
    val enroll_codes: MutableList<String> = mutableListOf(),   // einmalig gültig
    val staff: List<Staff> = emptyList(),
    val menu: List<MenuTab> = emptyList(),
    val terminals: List<TerminalSeed> = emptyList(),
    // Unverändert an die App durchgereicht:
    val rooms: JsonArray = JsonArray(), val tables: JsonArray = JsonArray(), val shapes: JsonArray = JsonArray(),
    val floors: JsonObject = JsonObject(), val printers: JsonArray = JsonArray(), val discounts: JsonArray = JsonArray(),
    val cfg: JsonObject = JsonObject(),
    val calls: MutableList<WaiterCall> = mutableListOf(),      // Kellnerrufe, offen und erledigt
    val vouchers: MutableList<Voucher> = mutableListOf(),
    val stamp_cards: List<StampCard> = emptyList(),
    var lan_hub: Int? = null,                // Geräte-id des LAN-Hubs; sonst das erste Gerät mit lan_ip
) {
    @Transient var lanKey: Pair<String, String>? = null      // LAN-Geheimnis des Tages: Datum → Geheimnis
    @Transient var version = 1               // steigt bei jeder Änderung an Tischen/Sitzungen/Ansichten
    @Transient var menuVersion = 1           // steigt bei jeder Änderung der Karte
    @Transient val viewing = LinkedHashMap<String, View>()   // Tisch → wer ihn gerade offen hat
    @Transient val open = LinkedHashMap<String, Bill>()      // Tisch → offene Rechnung
    @Transient val orders = HashMap<String, Long>()          // client_ref → order_id (nicht doppelt buchen)
    @Transient val voids = ArrayList<VoidLog>()              // Stornos vor der Zahlung
    @Transient val jobs = ArrayList<PrintJob>()              // Druckaufträge, auch erledigte (id = Position + 1)
    @Transient var togoNo = 0                // letzte Mitnahme-Bestellung ("To Go n")
    @Transient val till = Till()                             // Belege, Nummernkreise, TSE-Stand-in

    fun product(id: String): Product? = menu.asSequence().flatMap { it.cats }.flatMap { it.products }.find { it.id == id }
    fun bill(id: Long): Pair<String, Bill>? = open.entries.find { it.value.id == id }?.toPair()
}

class Staff(
    val id: Int = 0, val name: String = "", val area: String = "",
    var pin: String? = null,                 // nur im Seed; beim Laden in pinHash umgerechnet
    val can_set_pin: Boolean = true,
) {
    @Transient var pinHash: String? = null   // sha256("<salt>:<id>:<pin>") = pin_off der App
    @Transient var pinLen = 0

    fun setPin(salt: String, p: String) { pinHash = pinHash(salt, id, p); pinLen = p.length }
}

fun pinHash(salt: String, id: Int, pin: String): String =
    MessageDigest.getInstance("SHA-256").digest("$salt:$id:$pin".toByteArray()).joinToString("") { "%02x".format(it) }

class Device(
    val id: Int = 0, val tenant_id: Int = 0, val name: String = "", val seat: Int = 0,
    val token: String = "",
    var device_mode: String? = null,         // null = Vorgabe des Betriebs
    var kiosk: String? = null,               // letzte Kiosk-Meldung des Geräts: none | on | off
    var kiosk_cmd: KioskCmd? = null,         // Befehl der Verwaltung, bis das Gerät ihn meldet
) {
    @Transient var lan_ip: String? = null    // zuletzt gemeldete LAN-Adresse (lan_ip in jedem Body)
}

/** Kiosk-Befehl der Verwaltung an ein Gerät (KioskCmd der App). */
class KioskCmd(val on: Boolean? = null, val release: Boolean? = null)

class TerminalSeed(val id: Int = 0, val name: String = "", val device_id: Int? = null)

class MenuTab(val id: Int = 0, val name: String = "", val cats: List<MenuCat> = emptyList(),
    val printer_id: Int? = null, val color: String? = null)

class MenuCat(val id: Int = 0, val name: String = "", val products: List<Product> = emptyList(), val printer_id: Int? = null)

class Product(
    val id: String = "", val name: String = "", val price: Double = 0.0,
    val vat: Double = 19.0, val vat_takeaway: Double? = null, val short: String? = null,
    val kitchen: Int = 0, val img: String? = null, val extras: List<Extra> = emptyList(),
    var sold_out: Int? = null, val no_discount: Int? = null, val price_open: Int? = null,
)

class Extra(val id: Int = 0, val name: String = "", val price: Double = 0.0, val plant: Int? = null)

/** Angemeldete Bedienung an einem Gerät (Staff-Token → Gerät + Mitarbeiter). */
class StaffSession(val deviceId: Int, val staffId: Int)

/** Wer einen Tisch gerade offen hat. */
class View(val deviceId: Int, val staffName: String)

/** Gemeldetes Problem (Aktion ticket). */
class Ticket(val id: Int, val at: String, val tenantId: Int?, val deviceId: Int?, val staffId: Int?,
    val description: String, val screen: String?, val device: String?, val email: String?)

/** Offene Rechnung eines Tisches (OpenSession der App); [v] steigt bei jeder Änderung (expect_v). */
class Bill(val id: Long, val since: String, val items: MutableList<Line> = mutableListOf()) {
    var v = 1
}

/** Position einer offenen Rechnung (OpenItem der App); gleiche Ware derselben Bestellung wird zusammengefasst. */
class Line(val pid: String, val name: String, var qty: Int, val unit: Double, val vat: Double,
    val memo: String, val order_id: Long, val kind: String = "item")

/** Storno einer Position vor der Zahlung. */
class VoidLog(val at: String, val sessionId: Long, val orderId: Long, val pid: String, val qty: Int, val reason: String, val staffId: Int)

/** Kellnerruf eines QR-Tisches (WaiterCall der App); type: call | pay. */
class WaiterCall(
    val id: String = "", val table: String = "", val type: String = "call",
    var at: String = "", var done_at: String? = null, var done_by: String? = null,
    var ago: Int? = null, var done_ago: Int? = null,   // nur im Seed: vor wie vielen Minuten; beim Laden umgerechnet
)

/** Wertgutschein: [rest] sinkt beim Einlösen, bei 0 ist er verbraucht. */
class Voucher(
    val code: String = "", val amount: Double = 0.0, var rest: Double = 0.0,
    val label: String? = null, val recipient: String? = null, val purchaser: String? = null,
    val email: String? = null, val expires: String? = null,
)

/** Stempelkarte: bei [required] Stempeln wird eine Prämie frei und der Zähler beginnt neu. */
class StampCard(
    val code: String = "", val guest: String? = null, val required: Int = 10, val reward: String = "",
    var progress: Int = 0, var rewards_open: Int = 0, var stamps_total: Int = 0, val revoked: Boolean = false,
)
/** Druckauftrag (z. B. Zwischenrechnung) für print_claim; [text] = was er unter dem Titel druckt.
 *  status: pending → claimed (von Gerät [agent] abgeholt) → done | error; release macht ihn wieder pending. */
class PrintJob(val id: Int, val kind: String, val title: String, val sessionId: Long, val deviceId: Int,
    val text: List<String> = emptyList(), val printerId: Int? = null) {
    val created_at: String = java.time.LocalDateTime.now().format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    var status = "pending"
    var agent: String? = null
    var error: String? = null
    var claimedAt = 0L
}

/** Kasse eines Betriebs: Belege und Nummernkreise. tx/sig sind ein TSE-Stand-in (keine echte TSE). */
class Till {
    val receipts = ArrayList<Receipt>()
    val refs = HashMap<String, Receipt>()    // client_ref → Beleg (Nachsenden nicht doppelt buchen)
    var bonNo = 0                            // laufende Bonnummer
    var pickup = 0                           // letzte Abholnummer der Theke ("Nr. n"): order und counter_pay
    var tx = 0                               // TSE-Stand-in: laufende Transaktionsnummer …
    var sig = ""                             // … und letzte „Signatur“ (SHA-256-Kette)
    val moves = ArrayList<CashMoveLog>()     // Kassenbuch: Einlagen und Entnahmen
    val closes = HashMap<String, DayClose>() // Geschäftstag (yyyy-MM-dd) → Tagesabschluss
    var z = 0                                // letzte Z-Nummer
}

/** Einlage (in) oder Entnahme (out) im Kassenbuch (CashMove der App); [day] = Geschäftstag. */
class CashMoveLog(val id: Int, val kind: String, val amount: Double, val reason: String, val note: String?,
    val by: String, val at: String, @Transient val day: String = "")

/** Tagesabschluss (Z): [expected] = Soll-Bargeld beim Abschluss, [counted] null = nicht gezählt,
 *  [lift] = Abschöpfung; was danach in der Kasse bleibt, ist der Anfangsbestand des nächsten Tags. */
class DayClose(val z: Int, val at: String, val by: String, val counted: Double?, val expected: Double, val lift: Double, val note: String)

/** Beleg (Receipt der App); Storno-Bons haben negative Mengen und Beträge. [total] enthält das Trinkgeld. */
class Receipt(val id: Long, val bon_no: Int, val tisch: String, val paid_at: String, val total: Double, val tip: Double,
    var discount: Double, var discount_name: String?, val payment_type: String, val payment_label: String,
    val staff: String, val token: String, val sessionId: Long, val items: List<Line>, val storno: Boolean,
    val tx: Int, val sig: String) {
    val back = IntArray(items.size)          // je Position schon stornierte Menge
    var refunded = 0.0                       // schon stornierter Betrag
    var storniert = false                    // ganz storniert
    var partial = false                      // Teilstorno (am Storno-Bon bzw. am teils stornierten Beleg)
    var customer: Map<String, String>? = null   // Bewirtungsbeleg: name, address, anlass, personen
    var reason: String? = null               // Storno-Bon: Grund
}
