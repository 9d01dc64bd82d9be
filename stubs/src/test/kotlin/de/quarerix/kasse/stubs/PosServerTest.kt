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
}
