package com.alvivio.books.data

/**
 * bookId refers to the owning BookEntity.id.
 */
data class ChapterEntity(
    val id: Long,
    val bookId: Long,
    val number: Int,
    val title: String,
    val segmentCount: Int,
)
