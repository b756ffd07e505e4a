/*
 * Holds the book list, empty by default, and an optional server error.
 */
package com.alvivio.books.data

data class BooksResponse(
    val books: List<Book> = emptyList(),
    val error: String? = null,
)
