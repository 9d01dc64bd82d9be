/*
 * Click action that opens the session named k through the store.
 */
package de.quarerix.kasse

class TablesViewOpenTableAction(
    private val store: AppStore,
    private val k: String,
) : Function0<Unit> {
    public override operator fun invoke() {
        store.openTable(k)
    }
}
