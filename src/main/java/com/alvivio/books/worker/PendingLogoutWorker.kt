package com.alvivio.books.worker

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alvivio.books.data.API_URL
import com.alvivio.books.data.TokenStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Revokes on the server a token that was handed on by an offline sign-out. The token is sent
 * itself, not through the API client, whose interceptor sends the current sign-in instead.
 */
class PendingLogoutWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val tokenStore = TokenStore(applicationContext)
        val token = tokenStore.readPendingLogout() ?: return@withContext Result.success()
        val request = Request.Builder()
            .url(API_URL + "auth.php?action=logout")
            .header("Authorization", "Bearer $token")
            .post(ByteArray(0).toRequestBody())
            .build()
        // 401: the server no longer knows the token, so there is nothing left to revoke.
        val revoked = runCatching {
            OkHttpClient().newCall(request).execute().use { it.isSuccessful || it.code == 401 }
        }.getOrDefault(false)
        if (!revoked) return@withContext Result.retry()
        tokenStore.clearPendingLogout()
        Result.success()
    }
}
