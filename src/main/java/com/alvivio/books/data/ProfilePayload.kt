/*
 * Groups a full name, phone number and email address into one immutable value with generated
 * equality.
 */
package com.alvivio.books.data

data class ProfilePayload(
    val fullName: String,
    val phone: String,
    val email: String,
)
