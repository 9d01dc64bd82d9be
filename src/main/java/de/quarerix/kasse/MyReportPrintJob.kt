package de.quarerix.kasse

/** Eigene Abrechnung laden und auf Bon drucken. */
internal class MyReportPrintJob(private val store: AppStore) {
    /**
     * The result is not kept here; the flag true is passed through.
     */
    suspend fun run() {
        store.myReport(true)
    }
}
