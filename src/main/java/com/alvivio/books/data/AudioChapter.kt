package com.alvivio.books.data

/**
 * A chapter of an audiobook as audio.php returns it, and as the audio screen shows it.
 */
data class AudioChapter(
    val id: Long,
    val chapterNumber: Int,
    val title: String,
    val segmentCount: Int,
    val segments: List<AudioSegment>,
)
