package de.quarerix.kasse.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

// Stand-in PosServer über HTTP auf 127.0.0.1: Mandantenwahl, falsches Passwort, PIN-Login.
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

        assertEquals(true, call("move", """{"session_id":${t1["id"]},"target":"2"}""")["merged"].asBoolean)
        val st = open(call("state", """{"since":0}"""))
        assertEquals(setOf("2"), st.keySet())
        assertEquals(9.5, st["2"].asJsonObject["total"].asDouble, 1e-9)
        assertEquals(3, st["2"].asJsonObject["n"].asInt)
    }

    private fun staffCall(): (String, String) -> JsonObject {
        val auth = "Authorization" to "Bearer dev-linde-tresen"
        val staff = "X-Staff-Token" to post("staff_login", """{"staff_id":1,"pin":"1234"}""", auth).second["staff_token"].asString
        return { action, body -> post(action, body, auth, staff).second }
    }

    @Test fun voucherRedeemPartSellAndPage() {
        val call = staffCall()
        val sid = call("order", """{"tisch":"4","items":[{"productId":"211","qty":2}],"client_ref":"o-v","takeaway":0}""")["open"].asJsonObject["4"].asJsonObject["id"]
        fun redeem(code: String, amount: Double) = call("voucher_redeem", """{"session_id":$sid,"code":"$code","amount":$amount}""")

        // 37,80 offen; 10 € von GS-LINDE25 → Tisch bleibt offen mit 27,80, Gutschein behält 15
        val r = redeem("gs-linde25", 10.0)
        assertEquals(listOf(true, 10.0, 15.0, 27.8), listOf(r["partial"].asBoolean, r["used"].asDouble, r["voucher_remaining"].asDouble, r["remaining"].asDouble))
        assertEquals(27.8, call("state", """{"since":0}""")["open"].asJsonObject["4"].asJsonObject["total"].asDouble, 1e-9)
        assertEquals(15.0, call("scan", """{"code":"GS-LINDE25"}""")["rest"].asDouble, 1e-9)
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
        val page = URL(sold["pdf_url"].asString).readText()
        assertTrue(page, sold["code"].asString in page && "Oma" in page)
    }

    @Test fun stampsRewardAndCallAck() {
        val call = staffCall()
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
}
