/*
 * Auth result where user, token, csrf and error may each be null.
 */
package com.alvivio.books.data

data class AuthResponse(val user: User?, val token: String?, val csrf: String?, val error: String?)
