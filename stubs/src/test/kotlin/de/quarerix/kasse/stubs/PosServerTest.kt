package de.quarerix.kasse.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Stand-in PosServer über HTTP auf 127.0.0.1: Mandantenwahl, falsches Passwort, PIN-Login, Bestellung,
// Zahlung (Rabatt, Trinkgeld, Teilen), Terminal/Überweisung, Belege, Storno.
class PosServerTest {
    private val server = PosServer()
    private val port = server.start()

    @After fun stop() = server.stop()

    private fun post(action: String, body: String, vararg headers: Pair<String, String>): Pair<Int, JsonObject> {
        val c = URL("http://127.0.0.1:$port/api/pos?action=$action").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        c.outputStream.use { it.write(body.toByteArray()) }
        val s = (if (c.responseCode >= 400) c.errorStream else c.inputStream).bufferedReader().readText()
        return c.responseCode to JsonParser.parseString(s).asJsonObject
    }

    @Test fun loginChoiceWrongPasswordAndPin() {
        val (_, choice) = post("login", """{"email":"wirt@example.com","password":"linde2024"}""")
        assertEquals(listOf("Gasthaus Zur Linde", "Eiscafé Linde"), choice["choose"].asJsonArray.map { it.asJsonObject["name"].asString })

        val (st, bad) = post("login", """{"email":"wirt@example.com","password":"nope"}""")
        assertEquals(403, st); assertEquals(false, bad["ok"].asBoolean); assertEquals("E-Mail oder Passwort falsch.", bad["error"].asString)

        val (_, dev) = post("login", """{"email":"wirt@example.com","password":"linde2024","tenant_id":1}""")
        val auth = "Authorization" to "Bearer ${dev["device_token"].asString}"
        assertEquals(403, post("staff_login", """{"staff_id":1,"pin":"0000"}""", auth).first)
        val (_, ok) = post("staff_login", """{"staff_id":1,"pin":"1234"}""", auth)
        assertEquals("Anna", ok["staff"].asJsonObject["name"].asString)
        val (_, boot) = post("bootstrap", "{}", auth, "X-Staff-Token" to ok["staff_token"].asString)
        assertEquals("Gasthaus Zur Linde", boot["tenant"].asJsonObject["name"].asString)
    }

    @Test fun orderVoidMoveMerge() {
        val auth = "Authorization" to "Bearer dev-linde-tresen"
        val staff = "X-Staff-Token" to post("staff_login", """{"staff_id":1,"pin":"1234"}""", auth).second["staff_token"].asString
        fun call(action: String, body: String) = post(action, body, auth, staff).second.also { assertEquals(it.toString(), true, it["ok"].asBoolean) }
        fun open(r: JsonObject) = r["open"].asJsonObject

        call("order", """{"tisch":"2","items":[{"productId":"101","qty":1,"extras":[],"comment":""}],"client_ref":"o-a","takeaway":0}""")
        // Kaffee ×2 + Cappuccino mit Hafermilch (3,40 + 0,50); dieselbe client_ref zweimal → nur einmal gebucht
        val body = """{"tisch":"1","items":[{"productId":"101","qty":2.0,"extras":[],"comment":""},""" +
            """{"productId":"102","qty":1,"extras":[{"id":1}],"comment":"heiß"}],"client_ref":"o-b","takeaway":0}"""
        val first = call("order", body)
        assertEquals(true, call("order", body)["duplicate"].asBoolean)
        val t1 = open(first)["1"].asJsonObject
        assertEquals(9.5, t1["total"].asDouble, 1e-9)

        val kaffee = t1["items"].asJsonArray.map { it.asJsonObject }.first { it["pid"].asString == "101" }
        val v = call("void_item", """{"session_id":${t1["id"]},"order_id":${kaffee["order_id"]},"pid":"101","unit":2.8,"memo":"","qty":1,"reason":"falsch getippt"}""")
        assertEquals(6.7, open(v)["1"].asJsonObject["total"].asDouble, 1e-9)
        // Storno-Bon an den Drucker der Position (Kaffee → Tresen)
        assertEquals(1, v["bons"].asInt)
        val bon = server.seed.tenants[0].jobs.last()
        assertEquals("Storno-Bon 1 · Tresen", bon.title); assertTrue(bon.text.toString(), "-1 x Kaffee" in bon.text && bon.text.any { "falsch getippt" in it })

        assertEquals(true, call("move", """{"session_id":${t1["id"]},"target":"2"}""")["merged"].asBoolean)
        val st = open(call("state", """{"since":0}"""))
        assertEquals(setOf("2"), st.keySet())
        assertEquals(9.5, st["2"].asJsonObject["total"].asDouble, 1e-9)
        assertEquals(3, st["2"].asJsonObject["n"].asInt)
    }

    @Test fun voucherRedeemPartSellAndPage() {
        val call = anna(check = false)
        val sid = call("order", """{"tisch":"4","items":[{"productId":"211","qty":2}],"client_ref":"o-v","takeaway":0}""")["open"].asJsonObject["4"].asJsonObject["id"]
        fun redeem(code: String, amount: Double) = call("voucher_redeem", """{"session_id":$sid,"code":"$code","amount":$amount}""")

        // 37,80 offen; 10 € von GS-LINDE25 → Tisch bleibt offen mit 27,80, Gutschein behält 15
        val r = redeem("gs-linde25", 10.0)
        assertEquals(listOf(true, 10.0, 15.0, 27.8), listOf(r["partial"].asBoolean, r["used"].asDouble, r["voucher_remaining"].asDouble, r["remaining"].asDouble))
        assertEquals(27.8, call("state", """{"since":0}""")["open"].asJsonObject["4"].asJsonObject["total"].asDouble, 1e-9)
        assertEquals(15.0, call("scan", """{"code":"GS-LINDE25"}""")["rest"].asDouble, 1e-9)
        // nur Artikel lassen sich stornieren, die Gutschein-Zeile nicht
        assertEquals("Nur Artikel können storniert werden.", call("void_item",
            """{"session_id":$sid,"order_id":0,"pid":"voucher","unit":-10.0,"memo":"GS-LINDE25","qty":1,"reason":"x"}""")["error"].asString)
        // mehr als das Guthaben, verbrauchter und unbekannter Gutschein: abgelehnt
        assertEquals(false, redeem("GS-LINDE25", 20.0)["ok"].asBoolean)
        assertEquals("Gutschein ist schon verbraucht.", redeem("GS-LEER20", 0.0)["error"].asString)
        assertEquals("Code nicht gefunden.", redeem("XX-0000", 5.0)["error"].asString)
        assertEquals(false, call("scan", """{"code":"XX-0000"}""")["found"].asBoolean)
        // Betrag leer: Rest des Gutscheins (12,50), dann deckt ein neuer Gutschein den Tisch
        assertEquals(0.0, redeem("GS-LINDE50", 0.0)["voucher_remaining"].asDouble, 1e-9)
        val sold = call("voucher_sell", """{"tisch":"5","amount":50,"recipient":"Oma","purchaser":"","email":""}""")
        assertEquals(50.0, sold["open"].asJsonObject["5"].asJsonObject["total"].asDouble, 1e-9)
        val paid = redeem(sold["code"].asString, 0.0)
        assertEquals(listOf(false, 15.3, 34.7), listOf(paid["partial"].asBoolean, paid["used"].asDouble, paid["voucher_remaining"].asDouble))
        assertEquals(false, paid["open"].asJsonObject.has("4"))
        // ganz per Gutschein bezahlt: ein Beleg wie bei pay, in receipts und im Tagesbericht
        val rc = call("receipts", "{}")["receipts"].asJsonArray.single().asJsonObject
        assertEquals(listOf(paid["bon_no"].asString, "voucher", "15.3"), listOf("bon_no", "payment_type", "total").map { rc[it].asString })
        assertEquals(15.3, call("day_report", "{}")["total"].asDouble, 1e-9)
        val page = URL(sold["pdf_url"].asString).readText()
        assertTrue(page, sold["code"].asString in page && "Oma" in page)
    }

    @Test fun stampsRewardAndCallAck() {
        val call = anna(check = false)
        // 8 von 10: zwei Stempel → Prämie frei, Zähler von vorn; Prämie nur einmal einlösbar
        call("stamp", """{"code":"SK-1001","qty":1}""")
        val full = call("stamp", """{"code":"SK-1001","qty":1}""")
        assertEquals(listOf(0, 1, 30), listOf(full["progress"].asInt, full["rewards_open"].asInt, full["stamps_total"].asInt))
        assertEquals(0, call("reward", """{"code":"SK-1001","tisch":""}""")["rewards_open"].asInt)
        assertEquals(false, call("reward", """{"code":"SK-1001","tisch":""}""")["ok"].asBoolean)
        assertEquals("Karte gesperrt.", call("stamp", """{"code":"SK-1003","qty":1}""")["error"].asString)
        assertEquals("stamp", call("scan", """{"code":"sk-1002"}""")["kind"].asString)

        fun ids(a: JsonObject, k: String) = a[k].asJsonArray.map { it.asJsonObject["id"].asString }
        assertEquals(listOf("c1", "c2") to listOf("c3"), call("calls", "{}").let { ids(it, "open") to ids(it, "done") })
        assertEquals(listOf("c2"), ids(call("call_ack", """{"call_id":"c1"}"""), "calls"))
        val after = call("calls", "{}")
        assertEquals(listOf("c1", "c3"), ids(after, "done"))
        assertEquals("Anna", after["done"].asJsonArray[0].asJsonObject["done_by"].asString)
        assertEquals(false, call("call_ack", """{"call_id":"c1"}""")["ok"].asBoolean)
    }

    /** Anna am Tresen angemeldet; ruft eine Aktion und prüft ok (außer [check] = false). */
    private fun anna(check: Boolean = true): (String, String) -> JsonObject {
        val auth = "Authorization" to "Bearer dev-linde-tresen"
        val staff = "X-Staff-Token" to post("staff_login", """{"staff_id":1,"pin":"1234"}""", auth).second["staff_token"].asString
        return { a, b -> post(a, b, auth, staff).second.also { if (check) assertEquals(it.toString(), true, it["ok"].asBoolean) } }
    }

    private fun item(pid: String, qty: Int) = """{"productId":"$pid","qty":$qty,"extras":[],"comment":""}"""
    private fun open(r: JsonObject, t: String) = r["open"].asJsonObject[t]?.asJsonObject
    private fun d(r: JsonObject, k: String) = r[k].asDouble

    @Test fun discountBaseTipAndClientRefOnce() {
        val call = anna()
        // Kaffee ×2 (5,60) + Pfand ×4 (1,00, no_discount): 30 % nur auf 5,60 → 1,68; + 1,50 Trinkgeld
        val s = open(call("order", """{"tisch":"3","items":[${item("101", 2)},${item("114", 4)}],"client_ref":"o-1","takeaway":0}"""), "3")!!
        val body = """{"session_id":${s["id"]},"tisch":"3","client_ref":"p-1","discount_id":1,"payment_type":"cash","expect_v":"${s["v"].asString}",""" +
            """"split":{"mode":"all","lines":null,"amount":null,"tip":1.5}}"""
        val r = call("pay", body)
        assertEquals(listOf(1.68, 6.42, 1.5, 0.0), listOf(d(r, "discount"), d(r, "total"), d(r, "tip"), d(r, "remaining")))
        assertEquals(null, open(r, "3"))
        assertEquals(true, call("pay", body)["duplicate"].asBoolean)   // Nachsenden: nur einmal gebucht
        assertEquals(1, call("receipts", "{}")["receipts"].asJsonArray.size())
        assertTrue(server.seed.tenants[0].jobs.single { it.kind == "receipt" }.text.any { it.startsWith("SUMME") && it.endsWith("6,42") })
        // Teilstorno Kaffee ×2: −5,60 + Rabattanteil 1,43 = −4,17; der Grund steht auf dem Storno-Bon
        val id = call("receipts", "{}")["receipts"].asJsonArray[0].asJsonObject["id"]
        val kaffee = s["items"].asJsonArray.map { it.asJsonObject }.first { it["pid"].asString == "101" }
        call("storno", """{"session_id":$id,"reason":"Reklamation","reopen":0,"lines":[{"order_id":${kaffee["order_id"]},"pid":"101","unit":2.8,"memo":"","qty":2}]}""")
        val st = server.seed.tenants[0].jobs.last().text
        assertTrue(st.toString(), listOf("Rabatt Mitarbeiter" to "1,43", "SUMME" to "-4,17", "Storno-Grund: Reklamation" to "").all { (a, b) -> st.any { it.startsWith(a) && it.endsWith(b) } })
    }

    @Test fun splitByItemsAndAmountThenStornoWithReopen() {
        val call = anna()
        // Schnitzel 18,90 + Pils ×2 (8,40) = 27,30
        val s = open(call("order", """{"tisch":"5","items":[${item("211", 1)},${item("112", 2)}],"client_ref":"o-2","takeaway":0}"""), "5")!!
        val pils = s["items"].asJsonArray.map { it.asJsonObject }.first { it["pid"].asString == "112" }
        val line = """{"order_id":${pils["order_id"]},"pid":"112","unit":4.2,"memo":"","qty":1}"""
        fun pay(type: String, split: String) = call("pay", """{"session_id":${s["id"]},"tisch":"5","payment_type":"$type","split":$split}""")
        val a = pay("cash", """{"mode":"items","lines":[$line],"tip":0}""")
        assertEquals(listOf(4.2, 23.1), listOf(d(a, "total"), d(a, "remaining"))); assertEquals(true, a["partial"].asBoolean)
        val b = pay("card", """{"mode":"amount","amount":10,"tip":0}""")
        assertEquals(13.1, d(open(b, "5")!!, "total"), 1e-9)
        // Rest am Terminal mit 2,00 Trinkgeld: gebucht beim nächsten Status-Abruf
        val ct = call("sumup_start", """{"session_id":${s["id"]},"tisch":"5","terminal_id":1,"split":{"mode":"all","tip":2}}""")
        assertEquals(15.1, d(ct, "amount"), 1e-9)
        val c = call("sumup_status", """{"ctid":"${ct["ctid"].asString}"}""")
        assertEquals(true, c["paid"].asBoolean); assertEquals(null, open(c, "5"))
        val rs = call("receipts", "{}")["receipts"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf(3, 2, 1), rs.map { it["bon_no"].asInt })
        // MwSt je Teilbon auf das, was er zahlt (der Teilbetrag nach den offenen Sätzen); zusammen die der Rechnung
        val vat = server.seed.tenants[0].jobs.filter { it.kind == "receipt" }.map { j -> j.text.mapNotNull { Regex("MwSt (\\d+) % von (\\S+) +(\\S+)").find(it)?.destructured }
            .map { (r, g, x) -> Triple(r, g.replace(',', '.').toDouble(), x.replace(',', '.').toDouble()) } }
        assertEquals(listOf(4.2, 10.0, 13.1), vat.map { v -> Math.round(v.sumOf { it.second } * 100) / 100.0 })
        assertEquals(mapOf("19" to (8.4 to 1.34), "7" to (18.9 to 1.24)), vat.flatten().groupBy { it.first }
            .mapValues { (_, v) -> Math.round(v.sumOf { it.second } * 100) / 100.0 to Math.round(v.sumOf { it.third } * 100) / 100.0 })

        // Teilstorno ein Pils vom letzten Bon, zurück auf den Tisch; dann Bon #1 ganz, zweimal geht nicht
        val p = call("storno", """{"session_id":${rs[0]["id"]},"reason":"Reklamation","reopen":1,"lines":[$line]}""")
        assertEquals(listOf(-4.2, 4.2), listOf(d(p, "total"), d(open(p, "5")!!, "total"))); assertEquals(4, p["bon_no"].asInt)
        assertEquals(-4.2, d(call("storno", """{"session_id":${rs[2]["id"]},"reason":"Falsch gebucht","reopen":0}"""), "total"), 1e-9)
        assertEquals(409, post("storno", """{"session_id":${rs[2]["id"]},"reason":"x","reopen":0}""",
            "Authorization" to "Bearer dev-linde-tresen", "X-Staff-Token" to server.staffTokens.keys.single()).first)
        val after = call("receipts", "{}")["receipts"].asJsonArray.map { it.asJsonObject }.associateBy { it["bon_no"].asInt }
        assertEquals(listOf(true, true, false), listOf(after[1]!!["storniert"].asBoolean, after[3]!!["partial"].asBoolean, after[3]!!["storniert"].asBoolean))
    }

    @Test fun instantTransferCounterTerminalAndInvoicePage() {
        val call = anna()
        val s = open(call("order", """{"tisch":"10","items":[${item("101", 1)}],"client_ref":"o-3","takeaway":0}"""), "10")!!
        val start = """{"session_id":${s["id"]},"tisch":"10","split":{"mode":"all","tip":0}}"""
        val i1 = call("instant_start", start)
        assertEquals(listOf("BCD", "002", "1", "SCT", "COBADEFFXXX", "Linde GmbH", "DE89370400440532013000", "EUR2.80"), i1["epc"].asString.lines().take(8))
        assertEquals(false, call("instant_status", """{"iid":${i1["iid"]}}""")["paid"].asBoolean)
        assertEquals("cancelled", call("instant_cancel", """{"iid":${i1["iid"]}}""")["status"].asString)
        val ok = call("instant_confirm", """{"iid":${call("instant_start", start)["iid"]}}""")
        assertEquals(true, ok["paid"].asBoolean); assertEquals(null, open(ok, "10"))

        val url = call("customer", """{"token":"${ok["bon_token"].asString}","name":"Muster GmbH","address":"Weg 1","anlass":"Projekt","personen":"2"}""")["url"].asString
        val page = (URL(url).openConnection() as HttpURLConnection).inputStream.bufferedReader().readText()
        assertTrue(page, "Bewirtungsbeleg" in page && "Muster GmbH" in page && "Kaffee" in page && "Überweisung (manuell)" in page)

        // Theke am Terminal, abgebrochen: die Bestellung bleibt unter der Abholnummer offen
        val ct = call("counter_pay", """{"items":[${item("112", 1)}],"takeaway":0,"client_ref":"c-1","tip":0,"payment_type":"terminal","terminal_id":1}""")
        val x = call("sumup_cancel", """{"ctid":"${ct["ctid"].asString}"}""")
        assertEquals(false, x["paid"].asBoolean); assertEquals(4.2, d(open(x, ct["tisch"].asString)!!, "total"), 1e-9)
        val cash = call("counter_pay", """{"items":[${item("101", 1)}],"takeaway":1,"client_ref":"c-2","tip":0.2,"payment_type":"cash"}""")
        assertEquals(3.0, d(cash, "total"), 1e-9); assertEquals(setOf(ct["tisch"].asString), cash["open"].asJsonObject.keySet())
    }

    @Test fun lanBlockOfflineReplayOnceAndSyncError() {
        val call = anna(check = false)
        assertEquals(null, call("state", "{}")["lan"])   // noch kein Hub: kein Gerät meldet eine lan_ip
        val lan = call("state", """{"lan_ip":"192.168.1.20"}""")["lan"].asJsonObject
        assertEquals(listOf("1", "127.0.0.1", "8723", "true"), listOf("hub_device_id", "hub_ip", "port", "me_is_hub").map { lan[it].asString })
        assertEquals(lan["secret"], call("state", "{}")["lan"].asJsonObject["secret"])
        // Nachtrag einer Theken-Zahlung mit Zahlen als Double: zweimal gesendet, einmal gebucht
        val body = """{"items":[{"productId":"101","qty":2.0,"extras":[],"comment":""}],"takeaway":0.0,"client_ref":"c-9","tip":0.0,""" +
            """"payment_type":"cash","offline":1.0,"offline_staff_id":2.0,"client_time":"2026-12-18 11:00:00","receipt_printed":1.0,"kitchen_printed":1.0}"""
        call("counter_pay", body)
        assertEquals(true, call("counter_pay", body)["duplicate"].asBoolean)
        val r = server.seed.tenants[0].till.receipts.single()
        assertEquals(listOf("Ben", "2026-12-18 11:00:00", "5.6"), listOf(r.staff, r.paid_at, r.total.toString()))
        assertTrue(server.seed.tenants[0].jobs.isEmpty())   // Küchenbon und Beleg schon lokal gedruckt
        // Abgelehnt (Tisch nicht offen): ok false ohne retry, die App verwirft den Eintrag und meldet sync_error
        val rej = call("pay", """{"session_id":0,"tisch":"9","client_ref":"p-9","payment_type":"cash"}""")
        assertEquals(listOf(false, null), listOf(rej["ok"].asBoolean, rej["retry"]))
        call("sync_error", """{"orig_action":"pay","body":"{}","error":"Tisch ist nicht mehr offen.","client_time":"2026-12-18 11:01:00"}""")
        assertEquals("pay", server.syncErrors.single()["orig_action"])
    }

    @Test fun dayCloseFiguresByVatPayAndStaffCountedAgainstExpectedCash() {
        val call = anna()
        val raw = { a: String, b: String -> post(a, b, "Authorization" to "Bearer dev-linde-tresen", "X-Staff-Token" to server.staffTokens.keys.single()) }
        fun pay(t: String, items: String, type: String, tip: Double, staff: Int) {
            val s = open(call("order", """{"tisch":"$t","items":[$items],"client_ref":"o-$t","takeaway":0}"""), t)!!
            call("pay", """{"session_id":${s["id"]},"tisch":"$t","payment_type":"$type","offline_staff_id":$staff,"split":{"mode":"all","tip":$tip}}""")
        }
        // Gestern mit 100 € gezählt und 30 € abgeschöpft: heute beginnt die Kasse mit 70 €
        val yesterday = java.time.LocalDate.parse(call("cash_status", "{}")["status"].asJsonObject["date"].asString).minusDays(1)
        assertEquals(1, call("day_close", """{"date":"$yesterday","counted":100,"lift":30,"note":"","print":0}""")["z_new"].asInt)
        // Anna bar: Kaffee ×2 (5,60 zu 19 %) + Schnitzel (18,90 zu 7 %) + 1,50 Trinkgeld; Ben Karte: Pils ×2 (8,40 zu 19 %)
        pay("3", "${item("101", 2)},${item("211", 1)}", "cash", 1.5, 1)
        pay("4", item("112", 2), "card", 0.0, 2)
        call("cash_move", """{"kind":"in","amount":50,"reason":"Wechselgeld","note":""}""")
        val st = call("cash_move", """{"kind":"out","amount":20,"reason":"Einkauf","note":"Milch"}""")["status"].asJsonObject
        assertEquals(listOf(70.0, 26.0, 50.0, 20.0, 126.0), listOf("start", "sales", "in", "out", "expected").map { d(st, it) })
        assertEquals(409, raw("cash_move", """{"kind":"out","amount":200,"reason":"Bankgang"}""").first)   // mehr als in der Kasse

        val r = call("day_report", "{}")
        fun rows(k: String, vararg f: String) = r[k].asJsonArray.map { o -> f.map { o.asJsonObject[it].asString } }
        assertEquals(listOf(listOf("19.0", "11.76", "2.24", "14.0"), listOf("7.0", "17.66", "1.24", "18.9")), rows("vat", "rate", "net", "tax", "gross"))
        assertEquals(listOf(listOf("Bar", "1", "26.0"), listOf("Karte", "1", "8.4")), rows("pay", "label", "n", "sum"))
        assertEquals(listOf(listOf("Anna", "24.5", "1.5"), listOf("Ben", "8.4", "0.0")), rows("staff", "name", "sum", "tip"))
        assertEquals(listOf(32.9, 29.42, 3.48, 1.5), listOf("total", "net", "tax", "tip").map { d(r, it) })
        assertEquals(listOf(24.5, 24.5, 0.0, 1.5), call("my_report", "{}")["report"].asJsonObject.let { m -> listOf("sum", "cash", "card", "tip_cash").map { d(m, it) } })

        // Abschluss: 125 gezählt gegen 126 Soll → −1,00; Abschöpfung höchstens das Gezählte; einmal je Tag
        val today = r["date"].asString
        assertEquals(400, raw("day_close", """{"date":"$today","counted":125,"lift":130,"note":"","print":0}""").first)
        val z = call("day_close", """{"date":"$today","counted":125,"lift":100,"note":"","print":1}""")
        assertEquals(listOf(2, 2, 1), listOf(z["z_new"].asInt, z["closed"].asJsonObject["z"].asInt, z["printed"].asInt))
        assertEquals(-1.0, d(z["closed"].asJsonObject, "diff"), 1e-9)
        assertTrue(server.seed.tenants[0].jobs.last().text.any { it.startsWith("Differenz") && it.endsWith("-1,00") })
        assertEquals(409, raw("day_close", """{"date":"$today","lift":0,"note":"","print":0}""").first)
        assertEquals(409, raw("cash_move", """{"kind":"in","amount":5,"reason":"Wechselgeld"}""").first)
    }

    @Test fun kioskCommandGoesOutUntilTheDeviceReportsIt() {
        val call = anna()
        server.devices[0].kiosk_cmd = KioskCmd(on = true)
        assertEquals(true, call("state", """{"since":0,"kiosk":"off"}""")["kiosk"].asJsonObject["on"].asBoolean)
        assertEquals(false, call("state", """{"since":0,"kiosk":"on"}""").has("kiosk"))
        server.devices[0].kiosk_cmd = KioskCmd(release = true)
        assertEquals(false, call("state", """{"since":0,"kiosk":"on","kiosk_set":"off"}""").has("kiosk"))   // lokale Wahl geht vor
    }

    @Test fun printerAddKitchenRoutingClaimAckRetry() {
        val call = anna()
        val dev = "Authorization" to "Bearer dev-linde-tresen"
        fun station(a: String, b: String) = post(a, b, dev).second   // Druckstation: nur Geräte-Token
        val bar = """{"name":"Bar","host":"127.0.0.1","port":9200,"width_chars":42,"print_bons":1,"print_receipts":0}"""
        val add = call("printer_add", bar)
        assertEquals(listOf(3, false, 3), listOf(add["id"].asInt, add["exists"].asBoolean, add["printers"].asInt))
        assertEquals(true, call("printer_add", bar)["exists"].asBoolean)
        assertEquals(400, post("printer_add", bar.replace("127.0.0.1", "192.168.1.5"), dev, "X-Staff-Token" to server.staffTokens.keys.single()).first)

        // Kaffee (Reiter Getränke → Tresen), Suppe (Speisen → Küche): je Drucker ein Bon, die Bar bekommt keinen
        call("order", """{"tisch":"1","items":[{"productId":"101","qty":2,"comment":"heiß"},${item("201", 1)}],"client_ref":"o-p","takeaway":0}""")
        val jobs = station("print_claim", """{"max":5}""")["jobs"].asJsonArray.map { it.asJsonObject }
        assertEquals(listOf("Bon 1 · Küche", "Bon 1 · Tresen"), jobs.map { it["title"].asString })
        val text = PrinterStandIn.text(Base64.getDecoder().decode(jobs[1]["data"].asString))
        assertTrue(text, "2 x Kaffee" in text && "> heiß" in text && "Tomatensuppe" !in text)
        assertEquals(0, station("print_claim", "{}")["jobs"].asJsonArray.size())   // abgeholt: nicht noch einmal
        val (k, t) = jobs.map { it["id"].asInt }
        station("print_ack", """{"results":[{"id":$k,"ok":true},{"id":$t,"ok":false,"error":"Papier leer"}]}""")
        fun status(retry: String = "{}") = call("print_jobs", retry).let { r ->
            r["jobs"].asJsonArray.map { it.asJsonObject["status"].asString } to r["agents_online"].asJsonArray.map { it.asString } }
        assertEquals(listOf("error", "done") to listOf("Tresen"), status())
        assertEquals(listOf("pending", "done"), status("""{"retry":$t}""").first)
        // freigegeben (Drucker nicht erreichbar): wieder offen und abholbar
        assertEquals(t, station("print_claim", "{}")["jobs"].asJsonArray.single().asJsonObject["id"].asInt)
        station("print_ack", """{"results":[{"id":$t,"ok":false,"release":true}]}""")
        assertEquals(listOf(t), station("print_claim", "{}")["jobs"].asJsonArray.map { it.asJsonObject["id"].asInt })
        // Zwischenrechnung: ein Auftrag je Drucker mit „Rechnungen drucken“, neue id
        assertEquals(1, call("print_preview", """{"session_id":${server.seed.tenants[0].open["1"]!!.id}}""")["printed"].asInt)
        assertEquals(listOf(3, 2, 1), call("print_jobs", "{}")["jobs"].asJsonArray.map { it.asJsonObject["id"].asInt })
    }
}
