/*
 * Registers a device's push token with the notification server and asks that server to send a push
 * to a user. The constructor chooses the base URL, builds a Retrofit client with a Gson converter
 * and decrypts the client id and password once into a Basic credentials string. Both calls pass
 * that string to the service. registerToken collects device and analytics data into a
 * NotificationToken and suspends until the server replies. sendPush starts its request and returns
 * at once.
 */
package com.eldatec.libs.notifications.network

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.core.Cipher
import com.eldatec.libs.core.DeviceInfoRetriever
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Credentials
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class NotificationApi(isDebug: Boolean) {

	private val notificationService: NotificationService
	private val credentials: String

	init {
		// The system property always wins, so isDebug only chooses the fallback URL. A property
		// value with a path must end in "/" or Retrofit's baseUrl throws.
		val baseUrl = System.getProperty(BASE_URL_PROPERTY) ?: if (isDebug) STAGING_BASE_URL else PRODUCTION_BASE_URL
		val retrofit = Retrofit.Builder()
			.baseUrl(baseUrl)
			.addConverterFactory(GsonConverterFactory.create())
			.build()

		notificationService = retrofit.create(NotificationService::class.java)

		val clientId = Cipher.decrypt(ENCRYPTED_CLIENT_ID)
		// The password still follows isDebug even when the system property overrides the URL.
		val password = Cipher.decrypt(if (isDebug) ENCRYPTED_PASS_DEBUG else ENCRYPTED_PASS_PRODUCTION)

		// Credentials.basic gives "Basic " plus the Base64 of "clientId:password", and every
		// request reuses this value.
		credentials = Credentials.basic(clientId, password)
	}

	suspend fun registerToken(gcmToken: String?, userId: String?, optOuts: List<String>?, gcmAppName: String?, context: Context): Boolean {
		val versionCode = DeviceInfoRetriever.getAppVersionCode(context)
		// A null opt-out list is sent as an empty list, not as null.
		val cleanOptOuts = optOuts ?: listOf()
		val language = DeviceInfoRetriever.getLanguageCode()
		val countryCode = DeviceInfoRetriever.getRegionCode()
		val timezone = DeviceInfoRetriever.getRegionTimezone()
		val firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context)
		val adid = AnalyticsInfoRetriever.getAdvertisingId(context)

		// A missing advertising id is sent as "". The token, user id and other values go in as
		// they are.
		val body = NotificationToken(gcmToken, versionCode, userId, cleanOptOuts, language, countryCode, timezone, firstInstallId, adid ?: "")
		val response = notificationService.registerToken(gcmAppName, credentials, body)
		// Any non-2xx status gives false. Exceptions thrown by the call are not caught here and
		// reach the caller.
		return response.isSuccessful
	}

	fun sendPush(userId: String, messageName: String, messageParams: Map<String, String?>, gcmAppName: String) {

		// The payload nests the message name and params inside a notification, which sits inside
		// the request body.
		val pushBody = PushRequest(PushNotification(PushMessage(messageName, messageParams)))
		// Fire-and-forget. Unconfined starts the request on the caller's thread until its first
		// suspension. The caller gets no result, and a failed request is only logged.
		CoroutineScope(Dispatchers.Unconfined).launch(CoroutineExceptionHandler { _, e -> Logger.warn(this, e) }) {
			notificationService.sendPush(gcmAppName, userId, credentials, pushBody)
		}
	}

	companion object {
		/**
		 * System property that points the API at another server, such as one on this machine.
		 */
		const val BASE_URL_PROPERTY = "eldatec.notifications.baseUrl"
		private const val ENCRYPTED_CLIENT_ID = "beHkziKiiyjkFUAfpWIlDA=="
		// production
		private const val ENCRYPTED_PASS_PRODUCTION = "zja+Uwo8X7l+bKGVFcE+Sb8OOZ24iiYxrr+RqcqHbTVeY9q3gZhO+ToV/pbaY/Po"
		private const val PRODUCTION_BASE_URL = "https://notifications.example/"
		// staging
		private const val ENCRYPTED_PASS_DEBUG = "g3wCM+rTUzbyNq4bD0uogFMFkaJ0q5rLM8BzdR6m2UTUY/FUOnqXtwrYJz0Tn0vF"
		private const val STAGING_BASE_URL = "https://notifications-staging.example/"
	}

}
