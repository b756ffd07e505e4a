/*
 * Loads a book's audio chapters into the view model state and switches to the audio screen, or
 * raises an access-denied prompt when the book lacks audio access. Chapters are refreshed or read
 * from storage, then each chapter's segments are read to build the chapter models and the set of
 * fully downloaded chapters.
 */
package com.alvivio.books

import com.alvivio.books.data.AudioChapter
import com.alvivio.books.data.AudioSegment
import com.alvivio.books.data.BookEntity
import java.io.File

internal suspend fun BooksViewModel.openAudioChapters(book: BookEntity) {
    if (!book.hasAudioAccess) {
        _state.value = _state.value.copy(selectedBook = book, accessDeniedFormat = "audio", showAccessDenied = true)
    } else {
        // The loading flag set here is cleared on both later outcomes.
        _state.value = _state.value.copy(loading = true, error = null, selectedBook = book)
        // Fall back to the locally stored chapters when the refresh fails.
        val chapterEntities = runCatching { repository.refreshAudio(book.id) }.getOrElse { repository.dao.chapters(book.id) }
        // An empty list from either source leaves the screen unchanged and only shows an error.
        if (chapterEntities.isEmpty()) {
            _state.value = _state.value.copy(loading = false, error = "Connect to the internet to load this book's audio chapters.")
        } else {
            val chapters = chapterEntities.map { chapter ->
                val segments = repository.dao.segments(chapter.id).map { segment -> AudioSegment(segment.id, segment.number, segment.remoteUrl, segment.localPath) }
                AudioChapter(chapter.id, chapter.number, chapter.title, chapter.segmentCount, segments)
            }
            // A chapter counts as downloaded when every segment has an existing local file.
            val downloadedChapterIds = chapterEntities.mapNotNull { chapter ->
                val segments = repository.dao.segments(chapter.id)
                // The isNotEmpty check is needed because all() on an empty list is true, so a
                // chapter without segments would otherwise count as downloaded.
                chapter.id.takeIf { segments.isNotEmpty() && segments.all { !it.localPath.isNullOrBlank() && File(it.localPath).isFile } }
            }.toSet()
            // The set of downloading chapters is cleared.
            _state.value = _state.value.copy(screen = AppScreen.AUDIO, loading = false, chapters = chapters, downloadedChapters = downloadedChapterIds, downloadingChapters = emptySet())
        }
    }
}
