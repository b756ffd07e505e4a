/*
 * Carries email and password, optional name and phone, and a default deviceName.
 */
package com.alvivio.books.data

data class AuthPayload(
    val fullName: String? = null,
    val phone: String? = null,
    val email: String,
    val password: String,
    val deviceName: String = "Sample Books Android",
)
