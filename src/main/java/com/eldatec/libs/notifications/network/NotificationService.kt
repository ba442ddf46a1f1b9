/*
 * Retrofit interface for the notification server: one call registers a device's push token, the
 * other asks for a push to a user. Returning Response means HTTP errors arrive in the response
 * rather than as exceptions.
 */
package com.eldatec.libs.notifications.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The notification server's API.
 */
interface NotificationService {

    @POST("apps/{appName}/tokens")
    suspend fun registerToken(
        @Path("appName") appName: String?,
        @Header("Authorization") auth: String,
        @Body token: NotificationToken
    ): Response<Unit>

    @POST("apps/{appName}/users/{userId}/push")
    suspend fun sendPush(
        @Path("appName") appName: String,
        @Path("userId") userId: String,
        @Header("Authorization") auth: String,
        @Body request: PushRequest
    ): Response<Unit>
}
