package com.alvivio.books.data

import android.content.Context

/**
 * Keeps the sign-in token and the signed-in user (as JSON) in private preferences, and a token that
 * still has to be revoked on the server after an offline sign-out (PendingLogoutWorker).
 */
class TokenStore(context: Context) {
    private val preferences = context.getSharedPreferences("books_session", Context.MODE_PRIVATE)

    fun read(): String? = preferences.getString(TOKEN, null)
    fun readUser(): String? = preferences.getString(USER, null)
    fun save(token: String) = preferences.edit().putString(TOKEN, token).apply()
    fun saveUser(json: String) = preferences.edit().putString(USER, json).apply()

    /**
     * Forgets the sign-in; pendingToken, when given, is kept until the server has revoked it.
     */
    fun clearForLogout(pendingToken: String?) {
        val editor = preferences.edit().remove(TOKEN).remove(USER)
        if (pendingToken != null) editor.putString(PENDING_LOGOUT, pendingToken)
        editor.apply()
    }

    fun readPendingLogout(): String? = preferences.getString(PENDING_LOGOUT, null)
    fun clearPendingLogout() = preferences.edit().remove(PENDING_LOGOUT).apply()

    private companion object {
        const val TOKEN = "token"
        const val USER = "user"
        const val PENDING_LOGOUT = "pending_logout_token"
    }
}
