package com.alvivio.books.data

/**
 * A one-time download: url (absolute, or relative to SITE_URL) holds the file for the token sent.
 */
data class DownloadIntent(
    val url: String? = null,
    val cachedAt: String = "",
    val loadedAt: String = "",
)
