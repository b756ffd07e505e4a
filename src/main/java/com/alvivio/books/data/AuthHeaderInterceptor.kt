package com.alvivio.books.data

import okhttp3.Interceptor
import okhttp3.Response

/**
 * OkHttp interceptor utakaoambatisha kichwa cha `Authorization: Bearer <token>`
 * kwa kila ombi.
 * Token inasomwa moja kwa moja kwenye kila ombi, hivyo ombi likifanywa baada ya kuingia,
 * ombi linalofuatia tayari lina token.
 */
class AuthHeaderInterceptor(
    private val tokenStore: TokenStore,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val token = tokenStore.read()
        val req = chain.request().newBuilder().apply {
            // Without a stored token the request is sent unchanged; header() replaces any existing
            // Authorization value instead of adding another.
            if (token != null) header("Authorization", "Bearer $token")
        }.build()
        return chain.proceed(req)
    }
}
