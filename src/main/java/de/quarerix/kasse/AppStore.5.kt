package de.quarerix.kasse

import android.app.Application
import android.content.SharedPreferences
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay

class AppStore(application: Application) : AndroidViewModel(application) {

    private lateinit var prefs: SharedPreferences
    private lateinit var api: ApiClient
    private lateinit var outbox: SnapshotStateList<OutboxEntry>
    private lateinit var cacheReady: Deferred<Unit>
    private var debugPrintHost: String? = null
    private var debugLocalStaff = false
    private var debugPinSetup: String? = null

    // Liest die Debug-Schalter aus den Startparametern und führt die passenden Schritte aus.
    suspend fun start(debug: Map<String, String>) {
        // Everything below reads cached state, so nothing runs until the cache has finished
        // loading.
        cacheReady.await()
        // Sets a fixed tenant, device and staff list and returns before any login or network call.
        // Any hint value other than "nopin" leaves the staff list empty.
        if (debug.containsKey("staffhint")) {
            tenant = TenantInfo(1, "Demo-Café", "demo")
            device = DeviceInfo(1, 1, "Emulator")
            staffList = when (debug["staffhint"]) {
                "nopin" -> listOf(
                    StaffListItem(1, "Anna Beispiel", "Inhaber", hasPin = false, isAdmin = true),
                    StaffListItem(2, "Ben Koch", "", hasPin = false, isAdmin = false),
                )
                else -> emptyList()
            }
            debugLocalStaff = true
            debugPinSetup = debug["pinsetup"]
            staffHint = L("Noch keine Bedienung mit PIN angelegt. Im Admin unter Verkauf › POS-Einstellungen › Bedienungen & PINs eine Bedienung anlegen.")
            phase = Phase.Staff
            return
        }
        // A demo scenario returns before the stored demo flag is read and before any login is
        // tried.
        debug["demo"]?.let { scenario -> debug["sheet"]?.let { debugSheet = it }; startDemo(scenario); return }
        // Debug-Tuergriff: Demo-Kasse direkt starten.
        demo = prefs.getBoolean("demo_mode", false)
        // The three login paths run in order, and each runs only if the one before it left no
        // device token.
        if (api.deviceToken == null && debug["demologin"] != null) demoLogin("Emulator")
        if (api.deviceToken == null && debug["email"] != null) login(debug["email"]!!, debug["pw"] ?: "", debug["device"] ?: "Emulator")
        if (api.deviceToken == null && debug["enroll"] != null) {
            enroll(debug["enroll"]!!, debug["device"] ?: Build.MODEL ?: "Android")
        }
        // Debug-Tuergriff: automatisch einloggen.
        if (api.deviceToken != null && api.staffToken == null && debug["staff"] != null) {
            if (staffList.isEmpty()) loadStaff()
            // A staff value that is not a number gives null, so nothing matches and no staff login
            // happens.
            val match = staffList.firstOrNull { it.id == debug["staff"]?.toIntOrNull() }
            if (match != null) staffLogin(match, debug["pin"] ?: "")
        }
        debug["printhost"]?.let { debugPrintHost = it }
        debug["stationtest"]?.let { orderId ->
            val host = debugPrintHost ?: "10.0.2.2"
            val bytes = EscPos.build(
                listOf(
                    EscPos.Line.Text("Druckstation-Test", align = 'c', bold = true, dbl = true),
                    EscPos.Line.Text("Bon #$orderId · ${EscPos.stamp()}"),
                )
            )
            val job = ClaimedJob(
                id = 1, kind = "bon", station = "Test", printerName = "Test-Drucker",
                host = host, port = 9100, attempt = 2,
                bytesB64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            )
            val ok = PrintStation.printJob(job)
            android.util.Log.i("TLTEST", "station ok=$ok")
            // Fehlerpfad: dieselbe Station an eine tote Adresse
            val dead = job.copy(id = 2, printerName = "Tot", host = host, port = 9199, attempt = 1)
            val deadOk = PrintStation.printJob(dead)
            android.util.Log.i("TLTEST", "station dead1=$deadOk err=${PrintStation.lastError}")
            val t0 = System.currentTimeMillis()
            val dead2 = PrintStation.printJob(dead.copy(id = 3, attempt = 1))
            android.util.Log.i("TLTEST", "station dead2=$dead2 ms=${System.currentTimeMillis()-t0}")
        }
        // Without a device token the method stops at the login screen, so none of the later debug
        // steps run.
        if (api.deviceToken == null) {
            phase = Phase.Login
            return
        } else if (api.staffToken == null || pinLocked) {
            loadStaff()
        } else {
            bootstrap()
        }
        // Diagnose: Enroll-Strecke
        if (api.deviceToken == null && debug["enroll"] != null) {
            enroll(debug["enroll"]!!, debug["device"] ?: Build.MODEL ?: "Android")
        }
        if (debug["shapetest"] != null && phase is Phase.Pos) {
            // Testet Namen und alle Formen.
            val floor = rooms.firstOrNull() ?: "Café"
            // With only one room, both keys are the same room. mapOf keeps the last entry, so that
            // room gets "terrace".
            val terrasse = rooms.getOrNull(1) ?: floor
            // Rectangles labelled "Bar" are removed so they do not overlap the "bar" shape added
            // here.
            shapes = shapes.filter { !(it.kind == "rect" && it.label == "Bar") } + listOf(
                ShapeInfo(9001, floor, "bar", "Bar", 20, 340, 460, 120),
                ShapeInfo(9002, floor, "plant", "", 560, 20, 70, 70),
                ShapeInfo(9003, floor, "plant", "", 20, 560, 90, 90),
                ShapeInfo(9004, floor, "wall", "", 0, 0, 1000, 14),
                ShapeInfo(9005, floor, "wall", "", 500, 480, 14, 220),
                ShapeInfo(9006, floor, "door", "", 700, 686, 90, 14),
                ShapeInfo(9007, floor, "window", "", 200, 0, 220, 14),
                ShapeInfo(9008, floor, "pillar", "", 600, 560, 50, 50),
                ShapeInfo(9009, floor, "stairs", "", 860, 560, 120, 80),
                ShapeInfo(9010, floor, "floor", "Lounge", 20, 480, 440, 200, null, "carpet"),
                ShapeInfo(9011, floor, "triangle", "Eingang", 700, 560, 100, 80),
                ShapeInfo(9012, floor, "circle", "Küche", 840, 20, 120, 120),
            )
            floors = mapOf(floor to (debug["floor"] ?: "tiles"), terrasse to "terrace")
        }
        debug["sheet"]?.let { debugSheet = it }
        debug["paytest"]?.let { table ->
            if (phase is Phase.Pos) {
                // Bestellung an den Tisch senden, dann den Bezahldialog öffnen.
                currentTable = table
                // Only products without extras are used. The first product is added a second time.
                val products = menu.flatMap { it.cats }.flatMap { it.products }.filter { it.extras.isEmpty() }
                products.take(2).forEach { add(it) }
                products.firstOrNull()?.let { add(it) }
                sendOrder()
                delay(1500)
                // The table is set again after sending and the delay, right before the pay dialog
                // is opened.
                currentTable = table
                debugOpenPay = true
                android.util.Log.i("TLTEST", "paytest table=$currentTable open=${open[table] != null}")
            }
        }
        debug["printtest"]?.let { table ->
            if (phase !is Phase.Pos) return@let
            // While offline, the log lines below read their flags from the newest outbox entry.
            online = false
            currentTable = table
            val products = menu.flatMap { it.cats }.flatMap { it.products }.filter { it.extras.isEmpty() }
            products.take(2).forEach { add(it) }
            products.firstOrNull()?.let { add(it) }
            android.util.Log.i(
                "TLTEST",
                "print drucker=${printerList.joinToString(",") { "${it.name}@${it.host}:${it.port}" }}"
            )
            sendOrder()
            android.util.Log.i("TLTEST", "print order kitchen_printed=${outbox.lastOrNull()?.body?.get("kitchen_printed")}")
            val res = pay(PayMethod.Cash, SplitSelection("all", null, null, 1.0))
            android.util.Log.i("TLTEST", "print pay status=${res?.status} total=${res?.total} receipt_printed=${outbox.lastOrNull()?.body?.get("receipt_printed")}")
            // With stayoffline set, the queued entries are left in the outbox and not replayed.
            if (debug["stayoffline"] != null) return@let
            online = true
            replayOutbox()
            android.util.Log.i("TLTEST", "print replay outbox=${outbox.size}")
        }
    }

}
