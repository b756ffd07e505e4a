/*
 * Holds the app's UI state as one immutable value: an optional user, the current screen, loading
 * and dialog flags, search text, the selected book and edition, and reader and audio progress.
 */
package com.alvivio.books

import com.alvivio.books.data.AudioChapter
import com.alvivio.books.data.BookEntity
import com.alvivio.books.data.User

/**
 * Defaults start on HOME with loading true, no user and the "pdf" edition; as a data class, it is
 * changed by copying with new fields.
 */
data class AppUiState(
    val user: User? = null,
    val screen: AppScreen = AppScreen.HOME,
    val loading: Boolean = true,
    val submitting: Boolean = false,
    val offline: Boolean = false,
    val error: String? = null,
    val message: String? = null,
    val search: String = "",
    val selectedBook: BookEntity? = null,
    val edition: String = "pdf",
    val authOpen: Boolean = false,
    val registerMode: Boolean = false,
    val paymentOpen: Boolean = false,
    val chapters: List<AudioChapter> = emptyList(),
    val selectedChapter: Int = 0,
    val pdfPath: String? = null,
    val page: Int = 0,
    val pdfPages: Int = 0,
    val position: Long = 0,
    val duration: Long = 0,
    val playing: Boolean = false,
    val downloadedChapters: Set<Long> = emptySet(),
    val downloadingChapters: Set<Long> = emptySet(),
    val showAccessDenied: Boolean = false,
    val accessDeniedFormat: String? = null,
)
