package de.quarerix.kasse

/** Tisch öffnen und den Tisch-Sheet schließen. */
internal class OpenTableAction(
    private val store: AppStore,
    private val table: String,
    private val close: () -> Unit,
) : () -> Unit {
    /**
     * Opens the table first, then closes the sheet.
     */
    override fun invoke() {
        store.openTable(table)
        close()
    }
}
