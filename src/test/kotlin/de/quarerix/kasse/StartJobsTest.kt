package de.quarerix.kasse

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import de.quarerix.kasse.stubs.PosServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Die Jobs vom Start bis zur Tischliste, über die Bildschirme gegen den POS-Stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class StartJobsTest {
    private var server = PosServer()
    private lateinit var screen: Screen

    /**
     * A seed string replaces the default server before it is started.
     */
    private fun open(seed: String? = null): Screen {
        if (seed != null) server = PosServer(seed)
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}"))
        return screen.waitFor("Einrichtungscode")
    }

    @After
    fun tearDown() { screen.close(); server.stop(); I18n.set(RuntimeEnvironment.getApplication(), "de") }   // Sprache gilt app-weit

    @Test
    fun mailLoginPicksTheBusinessAndStaffSignInShowsTheTables() {
        open().signInAsAnna()
        assertTrue(screen.texts().containsAll(listOf("Tische", "Bestellungen", "Mehr")))
    }

    @Test
    fun rejectedLoginShowsTheServersMessage() {
        open().login("wirt@example.com", "falsch").waitFor("E-Mail oder Passwort falsch.")
    }

    @Test
    fun enrolmentCodeSetsUpTheDeviceWhenNoCameraScans() {
        // Without a camera the scanner is cancelled, and the code goes into the field whose
        // placeholder is AB2C-D3EF.
        open().tap("QR-Code scannen").waitFor("Keine Kamera gefunden").tap("Abbrechen")
            .type("AB2C-D3EF", "linde-001").tap("Kasse einrichten").waitFor("Anna")
    }

    @Test
    fun demoLoginOpensTheDemoBusiness() {
        open().tap("Ohne Anmeldung ausprobieren").waitFor("Demo")
    }

    @Test
    fun wrongPinShowsItsErrorAndTheNextTryWorks() {
        // The first try with 9999 is rejected, and the same pad then accepts 1234.
        open().login("wirt@example.com", "linde2024").waitFor("Betrieb wählen").tap("Gasthaus Zur Linde")
            .waitFor("Anna").tap("Anna").pin("9999").waitFor("PIN falsch").pin("1234").waitFor("Tisch 1")
    }

    @Test
    fun staffWithoutPinSetsOneUp() {
        // Dana has no PIN yet, so tapping her asks for the admin password and the new PIN twice.
        open().login("wirt@example.com", "linde2024").waitFor("Betrieb wählen").tap("Gasthaus Zur Linde")
            .waitFor("Dana").tap("Dana").type("Admin-Passwort", "chef1234").type("Neue PIN", "2468")
            .type("PIN wiederholen", "2468").tap("PIN festlegen und anmelden").waitFor("Tisch 1")
        // Nach dem Abmelden lädt die Liste frisch: Dana hat jetzt eine PIN.
        screen.tap("Mehr").tap("Abmelden").waitFor("Wer bist du?")
        // in compares whole texts, so the button label PIN festlegen und anmelden would not match;
        // only a bare PIN festlegen entry would.
        assertFalse("PIN festlegen" in screen.texts())
    }

    @Test
    fun idleRegisterLocksBackToThePinPad() {
        open().signInAsAnna()
        // Elf Minuten ohne Berührung (die Sperre gilt nach fünf).
        Kiosk.lastTouch = SystemClock.elapsedRealtime() - 11 * 60_000L
        // 12 s of app time run in 1 s steps, which gives the idle check time to fire.
        screen.idle(12_000)
        screen.waitFor("Wer bist du?")
    }

    @Test
    fun staffSignsOutAndTheDeviceIsDisconnected() {
        open().signInAsAnna().tap("Mehr").tap("Abmelden").waitFor("Wer bist du?")
            .tap("Betrieb wechseln").tap("Gerät trennen").waitFor("Einrichtungscode")
    }

    @Test
    fun disconnectDialogReadsInEnglish() {
        // lang=en as a start extra shows the UI in English from the first screen.
        screen = Screen(mapOf("server" to "http://127.0.0.1:${server.start(0)}${PosServer.PATH}", "lang" to "en"))
        screen.tap("Business login").type("Username", "wirt@example.com").type("Password", "linde2024").tap("Sign in")
            .waitFor("Choose business").tap("Gasthaus Zur Linde").waitFor("Anna").tap("Switch business")
            .waitFor("This device switches to setup mode. Only pair it again when the register is idle.")
    }

    @Test
    fun languageSwitchesToEnglishAndBack() {
        open().tap("Deutsch").tap("English").waitFor("Setup code")
        screen.tap("English").tap("Deutsch").waitFor("Einrichtungscode")
    }

    @Test
    fun newerVersionShowsTheBannerInstallsAndIsDismissed() {
        // Als Device Owner lädt „Jetzt installieren“ die Datei von app.url (Stand-in) und übergibt sie dem Installer.
        val app = RuntimeEnvironment.getApplication()
        // Making KioskAdmin the device owner lets Jetzt installieren hand the download to the
        // package installer.
        shadowOf(app.getSystemService(DevicePolicyManager::class.java)).setDeviceOwner(ComponentName(app, KioskAdmin::class.java))
        // Adding latest 9.9 to the android platform entry of the seed announces a newer version.
        open(PosServer.defaultSeed().replace("\"platform\": \"android\"", "\"platform\": \"android\", \"latest\": \"9.9\""))
            .signInAsAnna().waitFor("Update verfügbar: Version 9.9").tap("Jetzt installieren")
        fun committed() = shadowOf(app).broadcastIntents.any { it.action == "de.quarerix.kasse.INSTALL_RESULT" }
        // Checks up to 20 times and idles 500 ms of app time only while no install-result
        // broadcast has been seen.
        repeat(20) { if (!committed()) screen.idle(500) }
        assertTrue(committed())
        // Exactly one installer session exists, and it is for this app's own package.
        assertEquals(listOf(app.packageName), app.packageManager.packageInstaller.allSessions.map { it.appPackageName })
        // Eine falsche url: ihr HTTP-Fehler steht im Banner.
        server.seed.app!!.addProperty("url", "/app/fehlt.apk")
        val store = ViewModelProvider(screen.activity)[AppStore::class.java]
        // Idles up to 20 s of app time until the stored update carries the missing-file url.
        repeat(20) { if (store.appUpdate?.url?.endsWith("fehlt.apk") != true) screen.idle(1000) }   // bis der state-Abruf sie bringt
        screen.tap("Jetzt installieren").waitFor("HTTP 404").tap("Schließen")
        screen.idle(6000)
        // After the banner is closed and 6 s have passed, it does not come back.
        assertFalse(screen.texts().any { it.startsWith("Update verfügbar") })
    }
}
