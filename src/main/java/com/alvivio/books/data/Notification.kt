package com.alvivio.books.data

/**
 * isRead is an Int, as with Book's flags.
 */
data class Notification(
    val id: Long,
    val title: String,
    val message: String,
    val isRead: Int,
    val createdAt: String,
)
