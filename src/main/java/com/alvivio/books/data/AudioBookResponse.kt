/*
 * Wraps the chapter list of an audiobook answer, empty by default.
 */
package com.alvivio.books.data

data class AudioBookResponse(val chapters: List<AudioChapter> = emptyList())
