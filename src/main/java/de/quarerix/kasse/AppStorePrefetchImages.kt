package de.quarerix.kasse

// Die übergebenen Bild-URLs vorab in den Bild-Cache laden.
suspend fun prefetchImages1(urls: List<String>) {
    // The whole list is passed in one call, with no filtering here.
    Images.prefetch(urls)
}
