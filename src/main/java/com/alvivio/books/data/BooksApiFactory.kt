/*
 * Builds the networking stack once: a TokenStore feeds an auth-header interceptor on one OkHttp
 * client, and Retrofit uses that client with a snake_case Gson converter. tokenStore must stay
 * above client, since initializers run in order.
 */
package com.alvivio.books.data

import android.content.Context
import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class BooksApiFactory(context: Context) {
    val tokenStore = TokenStore(context.applicationContext)
    private val client = OkHttpClient.Builder()
        .addInterceptor(AuthHeaderInterceptor(tokenStore))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
    /**
     * Maps coverUrl to cover_url and fcmToken to fcm_token in JSON.
     */
    private val gson = GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()
    val api: BooksApi = Retrofit.Builder()
        .baseUrl(API_URL)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(BooksApi::class.java)

    /**
     * Gives other callers the same interceptor and timeouts.
     */
    fun httpClient() = client
}
