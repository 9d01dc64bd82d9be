/*
 * Click handler that launches a coroutine in the given scope to resend one print job, returning
 * without waiting for it.
 */
package de.quarerix.kasse

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RetryJobAction(
    private val scope: CoroutineScope,
    private val store: AppStore,
    private val job: PrintJob
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            retryPrintJob(store, job)
        }
    }
}
