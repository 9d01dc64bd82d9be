package de.quarerix.kasse

/** Antwort auf print_jobs: die Aufträge und die Druckstationen, die gerade online sind. */
data class PrintJobsResponse(
    val jobs: List<PrintJob>? = null,
    val agents_online: List<String>? = null,
)
