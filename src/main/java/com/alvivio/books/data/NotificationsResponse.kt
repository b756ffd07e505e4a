/*
 * Wraps the notifications list of a server answer, empty by default.
 */
package com.alvivio.books.data

data class NotificationsResponse(val notifications: List<Notification> = emptyList())
