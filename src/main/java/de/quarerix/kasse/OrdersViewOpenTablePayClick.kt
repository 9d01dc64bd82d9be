package de.quarerix.kasse

/**
 * Long-click handler: sets payRequest before opening the table, so openTable sees the flag.
 */
class OrdersViewOpenTablePayClick(private val store: AppStore, private val t: String) : () -> Unit {
    override fun invoke() {
        store.payRequest = true
        store.openTable(
            t
        )
    }
}
