package com.alvivio.books.data

/**
 * url may be relative to SITE_URL; localPath is set only on the screen, for a downloaded file.
 */
data class AudioSegment(
    val id: Long,
    val segmentNumber: Int,
    val url: String,
    val localPath: String? = null,
)
