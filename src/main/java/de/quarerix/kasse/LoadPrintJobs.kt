/*
 * Suspends while the store loads its print jobs, delegating straight to AppStore.loadPrintJobs.
 */
package de.quarerix.kasse

suspend fun loadPrintJobs(store: AppStore) {
    store.loadPrintJobs()
}
