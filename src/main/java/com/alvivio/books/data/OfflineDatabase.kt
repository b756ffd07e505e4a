package com.alvivio.books.data

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Version 2 added books.cachedCoverPath and the notifications table (BooksRepository's migration).
 */
@Database(
    entities = [BookEntity::class, ChapterEntity::class, AudioSegmentEntity::class, NotificationEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class OfflineDatabase : RoomDatabase() {
    abstract fun offlineDao(): OfflineDao
}
