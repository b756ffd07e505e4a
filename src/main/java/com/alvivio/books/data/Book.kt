/*
 * Book record with prices in TZS, holding access and audio flags as Int values.
 */
package com.alvivio.books.data

data class Book(
    val id: Long,
    val title: String,
    val description: String,
    val priceTzs: Double,
    val audioPriceTzs: Double?,
    val coverUrl: String?,
    val hasAccess: Int,
    val hasAudioAccess: Int,
    val hasAudio: Int,
    val pdfUrl: String?,
)
