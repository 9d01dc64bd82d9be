/*
 * Click handler that opens table t in the store.
 */
package de.quarerix.kasse

class OrdersViewOpenTableClick(private val store: AppStore, private val t: String) : () -> Unit {
    override fun invoke() {
        store.openTable(t)
    }
}
