package com.alvivio.books.data

/**
 * The signed-in account, as auth.php returns it; named like ProfilePayload's fields.
 */
data class User(
    val id: Long,
    val fullName: String?,
    val phone: String?,
    val email: String,
)
