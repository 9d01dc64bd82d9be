package de.quarerix.kasse

// -----------------------------------------------------------------------------
// Models
// -----------------------------------------------------------------------------

data class PrinterInfo(
    val id: Int = 0,
    val name: String = "",
    var host: String = "",
    val port: Int = 9100,
    val width_chars: Int = 42,
    val cut: Boolean = true,
    val drawer: Boolean = false,
    val print_bons: Boolean = false,
    val print_pickup: Boolean = false,
    val print_receipts: Boolean = false,
    val bon_copies: Int = 1,
    val receipt_copies: Int = 1,
    val header_text: String = "",
    val footer_text: String = "",
)
