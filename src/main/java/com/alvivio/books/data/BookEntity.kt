/*
 * Room row caching one book: prices, access flags and URLs, plus local file paths and a cache
 * time.
 */
package com.alvivio.books.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The three cache fields have defaults, so a row can be built from server data without them.
 */
@Entity(tableName = "books")
data class BookEntity(
    @PrimaryKey val id: Long,
    val title: String,
    val description: String,
    val priceTzs: Double,
    val audioPriceTzs: Double?,
    val coverUrl: String?,
    val hasAccess: Boolean,
    val hasAudioAccess: Boolean,
    val hasAudio: Boolean,
    val pdfUrl: String?,
    val cachedPdfPath: String? = null,
    val cachedAt: Long = 0L,
    val cachedCoverPath: String? = null,
)
