/*
 * Room row for table segments, linking a chapter's numbered segment to its remote URL.
 */
package com.alvivio.books.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "segments")
data class AudioSegmentEntity(
    @PrimaryKey val id: Long,
    val chapterId: Long,
    val number: Int,
    val remoteUrl: String,
    val localPath: String? = null,
)
