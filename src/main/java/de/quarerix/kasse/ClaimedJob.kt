package de.quarerix.kasse

/** Ein beanspruchter Druckauftrag. */
data class ClaimedJob(
    val id: Int = 0,
    val kind: String? = null,
    val title: String? = null,
    val printer: String? = null,
    val host: String? = null,
    val port: Int = 9100,
    val copies: Int = 1,
    val data: String? = null
)
