/*
 * JSON body for device calls; Gson sends fcmToken as fcm_token.
 */
package com.alvivio.books.data

data class DevicePayload(
    val fcmToken: String,
)
