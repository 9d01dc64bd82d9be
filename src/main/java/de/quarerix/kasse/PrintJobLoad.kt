package de.quarerix.kasse

/**
 * Loads print jobs by the job's id; the rest of job is not used.
 */
suspend fun PrintJobLoad(store: AppStore, job: PrintJob) {
    store.loadPrintJobs(job.id)
}
