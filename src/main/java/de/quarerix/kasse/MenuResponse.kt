/*
 * Carries one menu reply: an ok flag, optional error text, and nullable menu tabs, terminals,
 * printer data, bon layouts, discounts and config.
 */
package de.quarerix.kasse

/**
 * Every field has a default, so any value left out stays false or null.
 */
data class MenuResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val menu: List<MenuTab>? = null,
    val terminals: List<Terminal>? = null,
    val printers: Int? = null,
    val mode: String? = null,
    val counter_takeaway: Boolean? = null,
    val device_mode: String? = null,
    val printer_list: List<PrinterInfo>? = null,
    val bon_layout: BonLayout? = null,
    val bon_layout_pickup: BonLayout? = null,
    val discounts: List<DiscountInfo>? = null,
    val cfg: PosCfg? = null
)
