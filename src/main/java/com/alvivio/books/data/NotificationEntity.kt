package com.alvivio.books.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Columns as the 1 to 2 migration creates them; hidden marks a notification deleted on this device.
 */
@Entity(tableName = "notifications")
data class NotificationEntity(
    @PrimaryKey val id: Long,
    val title: String,
    val message: String,
    val isRead: Boolean,
    val createdAt: String,
    val hidden: Boolean,
)
