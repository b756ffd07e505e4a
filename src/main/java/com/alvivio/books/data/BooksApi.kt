/*
 * Declares the server's HTTP endpoints as Retrofit suspend functions that Gson decodes into
 * response types. Several endpoints share one PHP script and are told apart by query values such
 * as action.
 */
package com.alvivio.books.data

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Must end in a slash: Retrofit resolves relative paths like books.php against it. The system
 * property books.site.url points both at another server (the replacement in stubs/).
 */
val SITE_URL: String = System.getProperty("books.site.url", "https://books.author.example/")
/**
 * Endpoint paths below are relative, so books.php resolves inside the api/ folder under SITE_URL.
 */
val API_URL = SITE_URL + "api/"

interface BooksApi {
    @GET("books.php") suspend fun books(): BooksResponse
    @GET("books.php") suspend fun book(@Query("id") id: Long): BookResponse
    @GET("audio.php") suspend fun audio(@Query("book_id") bookId: Long): AudioBookResponse
    /**
     * Retrofit appends the id and token queries after the fixed action=download query.
     */
    @GET("books.php?action=download") suspend fun pdfIntent(@Query("id") bookId: Long, @Query("token") token: String): DownloadIntent
    @GET("audio.php?action=download") suspend fun audioIntent(@Query("segment_id") segmentId: Long, @Query("token") token: String): DownloadIntent

    /**
     * Register and login tag themselves client=android; logout and session send no such flag.
     */
    @POST("auth.php?action=register&client=android")
    suspend fun register(@Body payload: AuthPayload): AuthResponse

    @POST("auth.php?action=login&client=android")
    suspend fun login(@Body payload: AuthPayload): AuthResponse

    @POST("auth.php?action=logout") suspend fun logout(): MessageResponse
    @GET("auth.php") suspend fun session(): AuthResponse

    /**
     * Sent as a multipart form: two text parts followed by the receipt file part.
     */
    @Multipart
    @POST("payments.php")
    suspend fun submitPayment(
        @Part("book_id") bookId: RequestBody,
        @Part("product_type") productType: RequestBody,
        @Part receipt: MultipartBody.Part,
    ): PaymentResult

    @POST("devices.php") suspend fun registerDevice(@Body payload: DevicePayload): MessageResponse
    @HTTP(method = "DELETE", path = "devices.php", hasBody = true) suspend fun removeDevice(@Body payload: DevicePayload): MessageResponse
    @GET("notifications.php") suspend fun notifications(): NotificationsResponse
    /**
     * The default empty map is sent as an empty JSON object body, so callers pass only the id.
     */
    @PUT("notifications.php") suspend fun markRead(@Query("id") id: Long, @Body empty: Map<String, String> = emptyMap()): MessageResponse
    @DELETE("notifications.php") suspend fun deleteNotification(@Query("id") id: Long): MessageResponse
}
