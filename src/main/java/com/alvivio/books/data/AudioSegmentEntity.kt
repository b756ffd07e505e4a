package com.alvivio.books.data

/**
 * localPath defaults to null, so a segment may exist with only remoteUrl.
 */
data class AudioSegmentEntity(
    val id: Long,
    val chapterId: Long,
    val number: Int,
    val remoteUrl: String,
    val localPath: String? = null,
)
