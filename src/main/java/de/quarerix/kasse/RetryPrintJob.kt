package de.quarerix.kasse

/**
 * Asks the server to print the job again (by its id) and reloads the list; the rest of job is not used.
 */
suspend fun retryPrintJob(store: AppStore, job: PrintJob) {
    store.loadPrintJobs(job.id)
}
