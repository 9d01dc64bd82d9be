/*
 * Builds the "Mehr" tab as one scrolling column of grouped rows. Each row does one of three
 * things: it shows a live value from AppStore, it switches a device setting through Kiosk,
 * Haptics, Fullscreen or PrintStation, or it writes a key into the local sheet state. After the
 * column, a when on that key composes at most one sheet or dialog, and every one gets the same
 * close lambda, which sets the key back to null. The Wi-Fi, kiosk and release rows exist only when
 * Kiosk.isOwner was true on first composition. Disconnecting the device goes through its own
 * confirmation flag, and WifiDialog collects a network name and password and passes them to
 * Kiosk.wifiConnect.
 */
package de.quarerix.kasse

import android.app.Activity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Reiter „Mehr“: Status, Ansicht, Sprache, Betriebsart, dieses Gerät (Haptik, Vollbild, Helligkeit;
 *  als Device Owner WLAN und Kiosk), Kasse (Kassenbuch, Abrechnung, Tagesabschluss), Fehler melden,
 *  Mitarbeiter abmelden und Gerät vom Betrieb trennen. */
@Composable
fun MoreView(store: AppStore) {
    val tl = TL
    val ctx = LocalContext.current
    // Jobs launched in this scope are tied to this composition and are cancelled when MoreView
    // leaves it; the staff logout below uses the view model's scope instead.
    val scope = rememberCoroutineScope()
    // True only from the tap on "Gerät trennen" until the confirmation dialog is confirmed or
    // dismissed; the logout itself runs only from the dialog's confirm button.
    var disconnect by remember { mutableStateOf(false) }
    // Offenes Blatt: cash | mine | day | ticket | wifi | release | find | printers | jobs
    var sheet by remember { mutableStateOf<String?>(null) }
    // Remembered without keys, so device-owner status is read once when MoreView enters
    // composition; a change while the tab stays open does not add or remove the owner-only rows.
    val owner = remember { Kiosk.isOwner(ctx) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        SectionHeader(L("Status"))
        // Each row passes its position and the size of its group, here 0 to 2 of 3; adding or
        // removing a row means changing the count on every row of that group.
        GroupRow(0, 3) { MoreValueRow(L("Verbindung"), if (store.online) L("aktiv") else L("offline")) }
        // The number of open waiter calls is passed as the argument for the placeholder; an empty
        // list shows the "keine offen" text instead.
        GroupRow(1, 3) { MoreValueRow(L("Kellnerrufe"), if (store.calls.isEmpty()) L("keine offen") else L("{0} offen", store.calls.size)) }
        GroupRow(2, 3) { MoreValueRow(if (store.hasTSE) L("TSE aktiv") else L("ohne TSE"), L("{0} Drucker", store.printers)) }

        SectionHeader(L("ANSICHT"))
        // The current store.appearance selects the segment; picking one passes its key ("system",
        // "light" or "dark") to setAppearanceValue.
        TLSegmented(listOf("system" to L("System"), "light" to L("Hell"), "dark" to L("Dunkel")), store.appearance,
            Modifier.padding(horizontal = 16.dp)) { store.setAppearanceValue(it) }
        SectionHeader(L("SPRACHE"))
        LangSwitch(dark = false, modifier = Modifier.padding(horizontal = 16.dp))
        SectionHeader(L("BETRIEBSART DIESES GERÄTS"))
        // A mode change runs MoreSheetSetModeJob in the composition scope, so leaving the tab
        // while it runs cancels it; the third label uses LL with both languages given directly.
        TLSegmented(listOf("table" to L("Tische"), "counter" to L("Sofortverkauf"), "other" to LL("Betriebsvorgabe", "Business default")),
            store.deviceMode, Modifier.padding(horizontal = 16.dp)) { m -> scope.launch { MoreSheetSetModeJob(store, m).run() } }
        SectionFooter(L("Sofortverkauf = Theke ohne Tische (Bäckerei, Kiosk). Vollbild versteckt die Navigationsleiste, Wischen vom unteren Rand zeigt sie kurz. Gilt nur für dieses Gerät."))

        // WLAN und Kiosk brauchen die Geräteverwaltung (Device Owner); die Helligkeit gilt immer fürs Fenster.
        SectionHeader(L("Dieses Gerät"))
        // Row count of the device group: haptics, fullscreen and brightness always, plus Wi-Fi,
        // kiosk and release for a device owner, so 3 or 6.
        val n = if (owner) 6 else 3
        // The row tap and the switch both go to Haptics.set; the row tap passes the inverse of the
        // current value.
        GroupRow(0, n, onClick = { Haptics.set(!Haptics.on) }) { MoreSwitchRow(L("Haptik"), Haptics.on) { Haptics.set(it) } }
        // Fullscreen needs an Activity; if the context is not one, the cast gives null and the tap
        // does nothing.
        GroupRow(1, n, onClick = { (ctx as? Activity)?.let { Fullscreen.toggle(it, !Fullscreen.enabled) } }) {
            MoreSwitchRow(L("Vollbild"), Fullscreen.enabled) { on -> (ctx as? Activity)?.let { Fullscreen.toggle(it, on) } }
        }
        GroupRow(2, n) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(L("Helligkeit"), color = tl.ink)
                // The slider runs from 10 to 100, and its float value is rounded before
                // setBrightness, e.g. 57.6 becomes 58; the label to the right shows
                // Kiosk.brightness.
                Slider(Kiosk.brightness.toFloat(), { Kiosk.setBrightness(ctx, it.roundToInt()) }, Modifier.weight(1f), valueRange = 10f..100f)
                Text("${Kiosk.brightness} %", Modifier.width(48.dp), color = tl.secondary)
            }
        }
        if (owner) {
            GroupRow(3, n, onClick = { sheet = "wifi" }) {
                // Connection state is read during composition; tapping the row opens the Wi-Fi
                // dialog.
                MoreValueRow(L("WLAN"), if (Kiosk.wifiConnected(ctx)) L("Verbunden") else L("Nicht verbunden"))
            }
            // Wie im Anmelde-Menü: die Kasse schaltet selbst um und meldet die lokale Wahl an die Verwaltung.
            val kiosk = { on: Boolean ->
                if (Kiosk.setEnabled(ctx, on)) store.setKioskLocal(on) else store.show(L("Kiosk-Modus konnte nicht umgestellt werden"), bad = true)
            }
            // The row tap and the switch both go through the kiosk lambda, so store.setKioskLocal
            // is reached only when Kiosk.setEnabled reports success; otherwise an error message is
            // shown.
            GroupRow(4, n, onClick = { kiosk(!Kiosk.active) }) { MoreSwitchRow(L("Kiosk-Modus"), Kiosk.active) { kiosk(it) } }
            // Only opens the "release" confirmation; the device-owner release itself runs in that
            // alert's confirm handler.
            GroupRow(5, n, onClick = { sheet = "release" }) { Text(L("Geräteverwaltung aufheben"), color = tl.danger) }
            SectionFooter(L("Kiosk-Modus: Die Kasse ist der Startbildschirm, die App lässt sich nicht verlassen, Updates ohne Nachfrage. Zum Ändern von Telefon-Einstellungen kurz ausschalten. Geht auch aus der Verwaltung › Geräte, dort auch „Geräteverwaltung aufheben“."))
        }

        // Druckstation (dieses Gerät druckt die Aufträge des Betriebs), Drucker und Druckaufträge.
        SectionHeader(L("Druckstation"))
        // Shared by the row tap and the switch, so both paths call PrintStation.setEnabled with
        // the same context.
        val station = { on: Boolean -> PrintStation.setEnabled(ctx, on) }
        GroupRow(0, 2, onClick = { station(!PrintStation.enabled) }) {
            MoreSwitchRow(L("Dieses Gerät druckt Bons (Druckstation)"), PrintStation.enabled, station)
        }
        GroupRow(1, 2) { Text(PrintStation.statusLine(), color = tl.secondary) }
        SectionFooter(L("Druckt alle Bons des Betriebs – auch QR-Bestellungen und To-Go – an die Drucker im WLAN."))
        SectionHeader(L("Drucker"))
        GroupRow(0, 3, onClick = { sheet = "find" }) { Text(L("Drucker suchen"), color = tl.ink) }
        GroupRow(1, 3, onClick = { sheet = "printers" }) { MoreValueRow(L("Drucker im WLAN (direkt von dieser Kasse)"), "${store.printers}") }
        // A null warning from getPrinterWarning shows an empty value.
        GroupRow(2, 3, onClick = { sheet = "jobs" }) { MoreValueRow(L("Druckaufträge"), store.getPrinterWarning() ?: "") }
        // The hint appears only while the store reports zero printers.
        if (store.printers == 0) SectionFooter(L("Noch kein Drucker. „Drucker suchen“ findet Bondrucker im Netzwerk und legt sie in der Verwaltung an."))

        SectionHeader(L("Kasse"))
        GroupRow(0, 3, onClick = { sheet = "cash" }) { Text(L("Kassenbuch · Einlage / Entnahme"), color = tl.ink) }
        GroupRow(1, 3, onClick = { sheet = "mine" }) { Text(L("Meine Abrechnung (heute)"), color = tl.ink) }
        GroupRow(2, 3, onClick = { sheet = "day" }) { Text(LL("Tagesbericht und Tagesabschluss", "Day report and day closing"), color = tl.ink) }
        SectionHeader(L("Hilfe"))
        GroupRow(0, 1, onClick = { sheet = "ticket" }) { Text(LL("Fehler melden", "Report a problem"), color = tl.ink) }
        SectionHeader(L("Gerät"))
        // Im Scope des View-Models: die Abmeldung verlässt den Mehr-Tab und lädt danach die Mitarbeiterliste.
        GroupRow(0, 2, onClick = { store.viewModelScope.launch { MoreSheetLogoutStaffJob(store).run() } }) {
            Text(L("Abmelden"), color = tl.highlight)
        }
        // Only raises the flag; nothing is disconnected until the dialog's confirm button.
        GroupRow(1, 2, onClick = { disconnect = true }) { Text(L("Gerät trennen"), color = tl.danger) }
    }
    // Every sheet gets this lambda; setting sheet to null removes the sheet from composition on
    // the next recomposition.
    val close = { sheet = null }
    // A null key composes no sheet.
    when (sheet) {
        "cash" -> CashbookSheet(store, close)
        "mine" -> MyReportSheet(store, close)
        "day" -> DayCloseSheet(store, close)
        "ticket" -> ReportProblemSheet(store, "Mehr", close)
        "wifi" -> WifiDialog(store, close)
        "find" -> OverlaySheet(close, full = true) { PrinterFindSheet(store, close) }
        "printers" -> PrinterSheet(store, close)
        "jobs" -> PrintJobsSheet(store, close)
        "release" -> TLAlert(close, L("Geräteverwaltung aufheben?"), L("Aufheben"), {
            // The alert is closed before the release is tried, so it disappears whether or not the
            // release succeeds.
            close()
            // ok is true only when the context is an Activity and Kiosk.turnOff returns true; a
            // non-Activity context yields null, which is not true, so the failure message is
            // shown.
            val ok = (ctx as? Activity)?.let { Kiosk.turnOff(it, true) } == true
            // bad is the inverse of ok, so a failed release is shown as an error.
            store.show(if (ok) L("Geräteverwaltung aufgehoben") else L("Konnte die Geräteverwaltung nicht aufheben"), bad = !ok)
        }, confirmColor = tl.danger,
            text = L("Der Kiosk-Modus endet und das Gerät wird wieder ein normales Tablet. Die Kasse bleibt installiert und angemeldet. Erneut einrichten geht nur über Werkseinstellungen (Kiosk-QR) oder das USB-Skript."))
    }
    // Trennen erst nach Rückfrage; der Dialog schließt, bevor die Abmeldung läuft.
    if (disconnect) AlertDialog(
        onDismissRequest = { disconnect = false },
        title = disconnectQuestion,
        text = disconnectWarning,
        confirmButton = {
            TextButton(onClick = { disconnect = false; scope.launch { MoreSheetLogoutDeviceJob(store).run() } }) {
                Text(L("Gerät trennen"), color = tl.danger)
            }
        },
        dismissButton = { TextButton(onClick = { disconnect = false }, content = cancelLabel) },
    )
}

/** Neues WLAN eintragen und verbinden (nur als Device Owner, siehe [Kiosk.wifiConnect]). */
@Composable
private fun WifiDialog(store: AppStore, onClose: () -> Unit) {
    val ctx = LocalContext.current
    // ssid and pw live only as long as the dialog is composed, so they start empty each time the
    // "wifi" sheet opens.
    var ssid by remember { mutableStateOf("") }
    var pw by remember { mutableStateOf("") }
    // Confirm is enabled only for a non-blank network name, while an empty password is passed as
    // is. Confirm closes the dialog first and then reports only whether Kiosk.wifiConnect returned
    // true, not whether the connection was established.
    AlertDialog(
        onDismissRequest = onClose,
        title = connectWifiTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L("Neues Netz eintragen. Die Kasse verbindet sich sofort und merkt sich das Netz."))
                OutlinedTextField(ssid, { ssid = it }, label = wifiNameLabel, singleLine = true)
                // The transformation only masks what is displayed; pw itself holds the plain text
                // that is passed to wifiConnect.
                OutlinedTextField(pw, { pw = it }, label = passwordLabel, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onClose()
                if (Kiosk.wifiConnect(ctx, ssid, pw)) store.show(L("WLAN wird verbunden …"))
                else store.show(L("WLAN konnte nicht eingerichtet werden"), bad = true)
            }, enabled = ssid.isNotBlank(), content = connectLabel)
        },
        dismissButton = { TextButton(onClick = onClose, content = cancelLabel) },
    )
}
