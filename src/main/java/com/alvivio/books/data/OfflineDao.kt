/*
 * Room access to the offline copy of the catalogue, audio chapters, audio segments and
 * notifications. The queries screens observe return Flows, which Room re-emits whenever their
 * tables change, and the other calls suspend. Inserts use REPLACE, so a row with the same primary
 * key is overwritten in whole, local columns included, unless the new entity carries them. The
 * UPDATE queries record local file paths and the read and hidden marks on rows that already exist.
 */
package com.alvivio.books.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OfflineDao {
    @Query("SELECT * FROM books ORDER BY id")
    fun observeBooks(): Flow<List<BookEntity>>

    /**
     * Library means either edition is unlocked; the query compares the flags with 1 because Room
     * stores booleans as 0 or 1.
     */
    @Query("SELECT * FROM books WHERE hasAccess = 1 OR hasAudioAccess = 1 ORDER BY id")
    fun observeLibrary(): Flow<List<BookEntity>>

    @Query("SELECT * FROM books WHERE id = :id")
    suspend fun book(id: Long): BookEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveBooks(books: List<BookEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveBook(book: BookEntity)

    /**
     * Only changes an existing row; for an unknown bookId nothing is written and no error is
     * raised.
     */
    @Query("UPDATE books SET cachedPdfPath = :path, cachedAt = :cachedAt WHERE id = :bookId")
    suspend fun attachPdf(bookId: Long, path: String, cachedAt: String)

    @Query("SELECT * FROM chapters WHERE bookId = :bookId ORDER BY number")
    suspend fun chapters(bookId: Long): List<ChapterEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveChapters(chapters: List<ChapterEntity>)

    @Query("SELECT * FROM segments WHERE chapterId = :chapterId ORDER BY number")
    suspend fun segments(chapterId: Long): List<AudioSegmentEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveSegments(segments: List<AudioSegmentEntity>)

    @Query("UPDATE segments SET localPath = :path WHERE id = :segmentId")
    suspend fun attachAudio(segmentId: Long, path: String)

    /**
     * Clears the paths of every segment in the chapter at once; the files on disk are not touched
     * by this query.
     */
    @Query("UPDATE segments SET localPath = NULL WHERE chapterId = :chapterId")
    suspend fun clearChapterAudioPaths(chapterId: Long)

    /**
     * Newest first by createdAt compared as text, with id breaking ties; hidden rows stay stored
     * but are left out.
     */
    @Query("SELECT * FROM notifications WHERE hidden = 0 ORDER BY createdAt DESC, id DESC")
    fun observeNotifications(): Flow<List<NotificationEntity>>

    /**
     * REPLACE rewrites isRead and hidden too, so a save built from server data drops marks made on
     * this device unless the entities carry them over.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveNotifications(notifications: List<NotificationEntity>)

    /**
     * Returns only ids, enough to reapply the device's hidden marks when rows are rebuilt.
     */
    @Query("SELECT id FROM notifications WHERE hidden = 1")
    suspend fun hiddenNotificationIds(): List<Long>

    @Query("SELECT id FROM notifications WHERE isRead = 1")
    suspend fun readNotificationIds(): List<Long>

    @Query("UPDATE notifications SET isRead = 1 WHERE id = :id")
    suspend fun markRead(id: Long)

    @Query("UPDATE notifications SET hidden = 1 WHERE id = :id")
    suspend fun hideNotification(id: Long)
}
