/*
 * Pairs a nullable User with an error string, which stays null unless a caller supplies one.
 */
package com.alvivio.books.data

data class ProfileResponse(
    val user: User?,
    val error: String? = null,
)
