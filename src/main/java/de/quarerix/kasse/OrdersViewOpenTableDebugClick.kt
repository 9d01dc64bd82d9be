package de.quarerix.kasse

/**
 * Long-click handler: sets debugOpenPay before opening the table, so openTable sees the flag.
 */
class OrdersViewOpenTableDebugClick(private val store: AppStore, private val t: String) : () -> Unit {
    override fun invoke() {
        store.debugOpenPay = true
        store.openTable(
            t
        )
    }
}
