/*
 * Shared reply for actions that return only a message or an error.
 */
package com.alvivio.books.data

data class MessageResponse(
    val message: String? = null,
    val error: String? = null,
)
