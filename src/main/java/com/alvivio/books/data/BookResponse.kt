/*
 * Wraps one book, or null, with an optional server error message.
 */
package com.alvivio.books.data

data class BookResponse(
    val book: Book?,
    val error: String? = null,
)
