package de.quarerix.kasse

/** Versions-Info vom Server. */
data class AppVersionInfo(
    val platform: String? = null,
    val latest: String? = null,
    val min: String? = null,
    val url: String? = null,
    val note: String? = null,
)
