/*
 * Room row for one chapter of the book whose id is bookId, with its segment count.
 */
package com.alvivio.books.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chapters")
data class ChapterEntity(
    @PrimaryKey val id: Long,
    val bookId: Long,
    val number: Int,
    val title: String,
    val segmentCount: Int,
)
