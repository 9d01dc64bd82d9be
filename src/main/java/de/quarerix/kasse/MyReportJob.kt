package de.quarerix.kasse

/** Umsatzbericht laden. */
internal class MyReportJob(private val store: AppStore) {
    /**
     * The result is not kept here; the flag true is passed through.
     */
    suspend fun run() {
        store.myReport(true)
    }
}
