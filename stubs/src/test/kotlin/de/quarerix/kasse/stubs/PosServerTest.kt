package de.quarerix.kasse.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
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
}
