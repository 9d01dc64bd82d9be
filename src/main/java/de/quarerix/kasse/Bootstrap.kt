/*
 * Holds one combined snapshot of tenant, device, staff, rooms, tables, menu, terminals, printers,
 * open sessions and settings, with every field defaulted so an instance can be built with no
 * arguments.
 */
package de.quarerix.kasse

/**
 * Fields declared var, such as menu, terminals and cfg, can be replaced after construction, while
 * nullable fields default to null, so readers must tell an absent value from an empty one.
 */
data class Bootstrap(
    val ok: Boolean = false,
    val tenant: TenantInfo = TenantInfo(),
    val device: DeviceInfo = DeviceInfo(),
    val staff: StaffInfo = StaffInfo(),
    val rooms: List<String> = emptyList(),
    val tables: List<TableInfo> = emptyList(),
    var menu: List<MenuTab> = emptyList(),
    var terminals: List<Terminal> = emptyList(),
    val tse: Boolean = false,
    val printers: Int = 0,
    val open: Map<String, OpenSession> = emptyMap(),
    val viewing: Map<String, Viewing> = emptyMap(),
    val version: Int? = null,
    val menu_version: Int? = null,
    val calls: List<WaiterCall>? = null,
    val app: AppVersionInfo? = null,
    val shapes: List<ShapeInfo>? = null,
    var mode: String? = null,
    var counter_takeaway: Boolean? = null,
    var device_mode: String? = null,
    var printer_list: List<PrinterInfo>? = null,
    var bon_layout: BonLayout? = null,
    var bon_layout_pickup: BonLayout? = null,
    var discounts: List<DiscountInfo>? = null,
    var floors: Map<String, String>? = null,
    var cfg: PosCfg? = null,
    var alerts: PrintAlerts? = null,
    var kiosk: KioskCmd? = null
)
