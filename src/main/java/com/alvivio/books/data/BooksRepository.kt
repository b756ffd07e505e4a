/*
 * Keeps an offline Room copy of the book catalogue, notifications, audio chapters and segments in
 * step with the remote API, and downloads PDFs, audio and covers into app-private folders. Each
 * refresh method runs on the IO dispatcher and checks connectivity first. It then fetches from the
 * API and copies local-only fields such as cached paths and read or hidden flags from the existing
 * rows before writing back. The ensure methods return a non-empty local file when one exists;
 * otherwise they request a download intent and pass its URL to downloadProtected. The database,
 * API client and token store are built once, when the repository is constructed.
 */
package com.alvivio.books.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Base64
import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import okhttp3.Request

class BooksRepository(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Moves schema version 1 to 2 by adding the nullable cover path column and creating the
     * notifications table used by refreshNotifications.
     */
    private val migrationToTwo = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("ALTER TABLE books ADD COLUMN cachedCoverPath TEXT")
            db.execSQL("CREATE TABLE IF NOT EXISTS notifications (id INTEGER PRIMARY KEY NOT NULL, title TEXT NOT NULL, message TEXT NOT NULL, isRead INTEGER NOT NULL, createdAt TEXT NOT NULL, hidden INTEGER NOT NULL)")
        }
    }
    val apiFactory = BooksApiFactory(appContext)
    val api = apiFactory.api
    val tokenStore = apiFactory.tokenStore
    val dao = Room.databaseBuilder(appContext, OfflineDatabase::class.java, "books_offline.db")
        .addMigrations(migrationToTwo)
        .build()
        .offlineDao()
    /**
     * Both folders are created when the repository is constructed; mkdirs returning false for an
     * existing folder is ignored.
     */
    internal val filesDirectory = File(appContext.filesDir, "library").apply { mkdirs() }
    private val coversDirectory = File(appContext.filesDir, "book-covers").apply { mkdirs() }

    /**
     * A network counts only if it reports both internet and validated capabilities, so a
     * connection that has not passed validation is treated as offline.
     */
    fun hasInternet(): Boolean {
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    suspend fun refreshBooks(): List<BookEntity> = withContext(Dispatchers.IO) {
        // When offline, returns an empty list and leaves the stored catalogue untouched.
        if (!hasInternet()) return@withContext emptyList()
        val remote = api.books().books.map { book ->
            val local = dao.book(book.id)
            // Server flags are integers, and only the value 1 becomes true. The cached PDF path,
            // cache time (0 if never cached) and cover path come from the existing row, so a sync
            // does not forget downloaded files.
            BookEntity(book.id, book.title, book.description, book.priceTzs, book.audioPriceTzs, book.coverUrl, book.hasAccess == 1, book.hasAudioAccess == 1, book.hasAudio == 1, book.pdfUrl, local?.cachedPdfPath, local?.cachedAt ?: 0L, local?.cachedCoverPath)
        }
        dao.saveBooks(remote)
        remote
    }

    suspend fun cacheBookCovers() = withContext(Dispatchers.IO) {
        if (!hasInternet()) return@withContext
        // Takes one snapshot of the observed book list rather than collecting updates.
        for (book in dao.observeBooks().first()) {
            if (book.coverUrl.isNullOrBlank()) continue
            val destination = File(coversDirectory, "cover-${book.id}.image")
            // A cover downloaded less than a day ago is reused instead of fetched again.
            val fresh = destination.isFile && destination.length() > 0 && System.currentTimeMillis() - destination.lastModified() < 24 * 60 * 60 * 1000
            if (fresh) {
                // The row is rewritten only when the stored path differs.
                if (book.cachedCoverPath != destination.absolutePath) dao.saveBook(book.copy(cachedCoverPath = destination.absolutePath))
                continue
            }
            // runCatching swallows each cover's failure, so the loop moves on and that book's row
            // stays unchanged.
            runCatching {
                downloadProtected(book.coverUrl, destination)
                dao.saveBook(book.copy(cachedCoverPath = destination.absolutePath))
            }
        }
    }

    suspend fun refreshNotifications(): List<NotificationEntity> = withContext(Dispatchers.IO) {
        // Skips the sync when offline or when no token is stored, returning an empty list.
        if (!hasInternet() || tokenStore.read().isNullOrBlank()) return@withContext emptyList()
        val response = api.notifications()
        val hidden = dao.hiddenNotificationIds().toSet()
        val readLocally = dao.readNotificationIds().toSet()
        val notifications = response.notifications.map {
            // A notification is read if either the server or local state says so. Hidden comes
            // only from local state.
            NotificationEntity(it.id, it.title, it.message, it.isRead == 1 || it.id in readLocally, it.createdAt, it.id in hidden)
        }
        dao.saveNotifications(notifications)
        // Local state is pushed back only after saving. markRead is sent for every read
        // notification, including ones the server already marked. If a call throws, the remaining
        // calls are skipped.
        notifications.filter { it.isRead }.forEach { api.markRead(it.id) }
        notifications.filter { it.hidden }.forEach { api.deleteNotification(it.id) }
        notifications
    }

    suspend fun refreshAudio(bookId: Long): List<ChapterEntity> = withContext(Dispatchers.IO) {
        // Unlike refreshBooks, being offline is an error here rather than an empty result.
        if (!hasInternet()) throw IllegalStateException("An internet connection is required to load audio chapters.")
        val catalogue = api.audio(bookId)
        val chapters = catalogue.chapters.map { ChapterEntity(it.id, bookId, it.chapterNumber, it.title, it.segmentCount) }
        dao.saveChapters(chapters)
        catalogue.chapters.forEach { chapter ->
            val cached = dao.segments(chapter.id).associateBy { it.id }
            // Each segment keeps its localPath by matching on id. Segments not seen before get a
            // null path.
            dao.saveSegments(chapter.segments.map { AudioSegmentEntity(it.id, chapter.id, it.segmentNumber, it.url, cached[it.id]?.localPath) })
        }
        chapters
    }

    suspend fun ensurePdf(book: BookEntity): File = withContext(Dispatchers.IO) {
        // A stored path is reused only if the file exists and is non-empty; otherwise the method
        // falls through to a fresh download.
        book.cachedPdfPath?.let(::File)?.let { if (it.isFile && it.length() > 0) return@withContext it }
        if (!hasInternet()) throw IllegalStateException("An internet connection is required while this eBook is not offline.")
        // 18 random bytes are 144 bits, which encode to exactly 24 URL-safe Base64 characters with
        // no padding.
        val tokenBytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
        val token = Base64.encodeToString(tokenBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val intent = api.pdfIntent(book.id, token)
        val destination = File(filesDirectory, "book-${book.id}.pdf")
        // The intent URL is preferred, then the book's pdfUrl; if both are null, the call fails.
        downloadProtected(intent.url ?: book.pdfUrl ?: error("This eBook has no file to download."), destination)
        // The intent's cachedAt is stored unless it is blank, in which case loadedAt is used.
        dao.attachPdf(book.id, destination.absolutePath, intent.cachedAt.ifBlank { intent.loadedAt })
        destination
    }
    /**
     * Mirrors ensurePdf for one audio segment, falling back to the segment's remoteUrl.
     */
    suspend fun ensureAudio(segment: AudioSegmentEntity): File = withContext(Dispatchers.IO) {
        segment.localPath?.let(::File)?.let { if (it.isFile && it.length() > 0) return@withContext it }
        if (!hasInternet()) throw IllegalStateException("An internet connection is required while this audio segment is not offline.")
        val tokenBytes = ByteArray(18).also { SecureRandom().nextBytes(it) }
        val token = Base64.encodeToString(tokenBytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
        val intent = api.audioIntent(segment.id, token)
        val destination = File(filesDirectory, "audio-${segment.id}.mp3")
        downloadProtected(intent.url ?: segment.remoteUrl, destination)
        dao.attachAudio(segment.id, destination.absolutePath)
        destination
    }


    private fun downloadProtected(pathOrUrl: String, destination: File): File {
        val base = SITE_URL.trimEnd('/')
        // Relative paths are joined to SITE_URL with exactly one slash, so "/a.pdf" and "a.pdf"
        // give the same URL.
        val url = if (pathOrUrl.startsWith("https://") || pathOrUrl.startsWith("http://")) pathOrUrl else "$base/${pathOrUrl.trimStart('/')}"
        val request = Request.Builder().url(url).get().build()
        // The body is written to a ".part" file first so a failed transfer never replaces an existing copy.
        val partial = File(destination.parentFile, destination.name + ".part")
        // Clears a leftover partial file from an earlier interrupted download.
        if (partial.exists()) partial.delete()
        apiFactory.httpClient().newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("The secure download failed (${response.code}).")
            val body = response.body ?: throw IllegalStateException("The server returned an empty file.")
            try {
                body.byteStream().use { input -> FileOutputStream(partial).use { output -> input.copyTo(output) } }
                // A zero-length body counts as a failure, which matches the non-empty checks in
                // the ensure methods.
                if (partial.length() == 0L) throw IllegalStateException("The downloaded file is empty.")
                // The old copy is removed only after the new body is complete on disk.
                if (destination.exists()) destination.delete()
                if (!partial.renameTo(destination)) throw IllegalStateException("The downloaded file could not be saved.")
                return destination
            } catch (error: Throwable) {
                partial.delete()
                throw error
            }
        }
    }

}
