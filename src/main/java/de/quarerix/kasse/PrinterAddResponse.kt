/*
 * Plain response model for adding a printer; every field has a default, so partial responses still
 * construct.
 */
package de.quarerix.kasse

data class PrinterAddResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val id: Int? = null,
    val name: String? = null,
    val exists: Boolean? = null,
    val printers: Int? = null,
    val printer_list: List<PrinterInfo>? = null,
)
