package de.quarerix.kasse

/**
 * All fields default to false or null, so a response missing any key still deserializes; callers
 * must treat null as "not sent" and check ok before using the rest.
 */
data class StateResponse(
    val ok: Boolean = false,
    val error: String? = null,
    // Änderungsmarker der Server-Antwort.
    val changed: Boolean? = null,
    val version: Int? = null,
    val menu_version: Int? = null,
    val open: Map<String, OpenSession>? = null,
    // Welche Tische gerade betrachtet werden.
    val viewing: Map<String, Viewing>? = null,
    val rooms: List<String>? = null,
    val tables: List<TableInfo>? = null,
    val calls: List<WaiterCall>? = null,
    val app: AppVersionInfo? = null,
    // Formen für die Tischdarstellung.
    val shapes: List<ShapeInfo>? = null,
    // Stockwerk-Zuordnung der Räume: Raum → Stockwerk.
    val floors: Map<String, String>? = null,
    // Warnstatus der Drucker.
    val alerts: PrintAlerts? = null,
    // Befehl an Kiosk-Kassen.
    val kiosk: KioskCmd? = null,
)
