/*
 * Robolectric tests for the push-notification manager against a MockWebServer: token registration
 * through WorkManager, the checks that refuse registration, token storage, display of incoming
 * messages and sending a push to another user. Every test first resets the process, then starts a
 * fresh server whose URL reaches NotificationApi through a system property. The test then calls
 * build() to wire the manager. Outcomes are read from three places: the analytics events caught by
 * RecordingListener, the log lines returned by logs(tag), and the requests the server received.
 */
package com.eldatec.libs.notifications

import android.app.Notification
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import com.eldatec.libs.RecordingListener
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.app
import com.eldatec.libs.awaitUntil
import com.eldatec.libs.logs
import com.eldatec.libs.newAnalytics
import com.eldatec.libs.notifications.network.NotificationApi
import com.eldatec.libs.notifications.network.NotificationToken
import com.eldatec.libs.remoteconfig.RemoteConfig
import com.eldatec.libs.resetProcess
import com.eldatec.libs.runDisplayJobs
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Copies the message's "ticker" data entry onto the notification. build() registers this class by
 * type, and the display test expects its tickerText to be "New gift".
 */
class TickerCustomizer : PushNotificationCustomizer {
    override fun customize(context: Context, info: NotificationInfo, data: Bundle) {
        info.withTicker(data.getString("ticker"))
    }
}

@RunWith(RobolectricTestRunner::class)
class PushTest {

    private val icon = android.R.drawable.ic_dialog_info
    /**
     * The app name "game" becomes the path segment in every request, as in /apps/game/tokens. The
     * project number and app name are both needed before registration is attempted.
     */
    private val pushConfig = "{\"defaultIcon\":$icon,\"gcmProjectNumber\":\"123\",\"gcmAppName\":\"game\"}"
    private val server = MockWebServer()
    private val listener = RecordingListener()

    @Before
    fun setUp() {
        resetProcess()
        server.start()
        // Points NotificationApi at this test's server. tearDown clears the property so it does
        // not leak into other tests.
        System.setProperty(NotificationApi.BASE_URL_PROPERTY, server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(NotificationApi.BASE_URL_PROPERTY)
        server.shutdown()
    }

    /**
     * A test can pass a different JSON config to leave out the push fields. The customizer and the
     * analytics listener are attached on every build.
     */
    private fun build(config: String = pushConfig) = NotificationManager.init(app)
        .withAnalyticsManager(newAnalytics().also { it.addListener(listener) })
        .withRemoteConfig(RemoteConfig(app, false))
        .withDefaultConfig(Gson().fromJson(config, NotificationConfig::class.java))
        .withPushNotificationCustomizer(TickerCustomizer::class.java)
        .build()

    /**
     * The Play services availability check looks up this package name. It reports SUCCESS only
     * once the package is installed in the shadow PackageManager.
     */
    private fun installPlayServices() =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })

    /**
     * Notifications posted to the system NotificationManager, as recorded by Robolectric's shadow.
     */
    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    @Test
    fun enablePushRegistersTheTokenOnTheServerThroughWorkManager() {
        installPlayServices()
        // A validated network, which WorkManager waits for.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) })
        // This executor runs each task on the calling thread, so WorkManager's work runs without a
        // background pool.
        WorkManager.initialize(app, Configuration.Builder().setExecutor { it.run() }.build())
        // Responses are served in order: the first registration attempt gets a 500, the second
        // gets a 200.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse())
        val manager = build()
        // The assertions below poll flags on this same instance, so registration has to update it
        // in place.
        val state = manager.stateRetriever.getStateSync()!!

        manager.enablePush("user1")
        awaitUntil { listener.calls.any { it.startsWith("catalog.libs.notifications.NotificationTokenFailed") } }
        assertFalse(state.isRegisteredOnTfg)

        // The null opt-out is dropped, so the token sent carries only "promo".
        manager.enablePush("user1", arrayOf("promo", null))
        awaitUntil { state.isRegisteredOnTfg }

        // Discards the request that failed with 500, leaving the successful one.
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("/apps/game/tokens", request.path)
        assertTrue(request.getHeader("Authorization")!!.startsWith("Basic "))
        val token = Gson().fromJson(request.body.readUtf8(), NotificationToken::class.java)
        assertEquals(state.gcmToken, token.token)
        assertEquals("user1", token.userId)
        assertEquals(listOf("promo"), token.optOuts)
        assertEquals(AnalyticsInfoRetriever.getFirstInstallId(app), token.firstInstallId)
        assertTrue(listener.calls.any { it.startsWith("catalog.libs.notifications.NotificationTokenSent") })
    }

    @Test
    fun requestRegistrationRefusesUntilEverythingIsThere() {
        // Starts with a config that has no project number or app name. The steps below then supply
        // the missing pieces one at a time.
        val manager = build("{\"defaultIcon\":$icon}")
        manager.enablePush("user1")
        installPlayServices()
        manager.enablePush("user1")
        manager.setConfig(Gson().fromJson("{\"gcmProjectNumber\":\"123\"}", NotificationConfig::class.java))
        manager.setConfig(Gson().fromJson(pushConfig, NotificationConfig::class.java))
        manager.enablePush(null)
        val state = manager.stateRetriever.getStateSync()!!
        // With user, token and registration time already set, requestRegistration has nothing left
        // to do and logs "No need to register".
        state.userId = "user1"
        state.setGcmToken("token").setRegisteredOnTfg(System.currentTimeMillis())
        FcmController.instance!!.requestRegistration()

        // Only the refusal and "No need" lines are kept. They must appear in exactly this order.
        assertEquals(listOf(
            "Cannot activate push messages: Google Play Services unavailable",
            "Cannot activate push messages: Google Play Services unavailable",
            "Cannot activate push messages: no project number specified",
            "Cannot activate push messages: no app name specified",
            "Cannot activate push messages: no user ID specified",
            "No need to register"), logs("FcmController").filter { it.startsWith("Cannot") || it.startsWith("No need") })
        // None of the refused attempts reached the server.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun newTokenIsStoredInTheState() {
        Robolectric.buildService(FcmMessageListenerService::class.java).create().get().onNewToken("fresh")

        // The token is stored off the calling thread, so the test polls the persisted state until
        // it holds the token.
        awaitUntil { NotificationStatePersistence.instance?.gcmToken == "fresh" }
    }

    @Test
    fun pushMessageIsDisplayedUnlessRemoteNotificationsAreDisabled() {
        val manager = build()
        fun deliver(title: String) {
            // Of the intent's extras, "from" becomes the sender. Title, body and ticker each
            // become a data entry of the RemoteMessage.
            Robolectric.buildService(FcmMessageListenerService::class.java,
                Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "sender")
                    .putExtra("title", title).putExtra("body", "Open me").putExtra("ticker", "New gift"))
                .create().startCommand(0, 1)
            // Runs the work queued on the main looper first. runDisplayJobs then runs the pending
            // display jobs.
            shadowOf(Looper.getMainLooper()).idle()
            runDisplayJobs()
        }

        deliver("Gift")
        awaitUntil { posted().size == 1 }
        // Turns remote notifications off, so the second message must be dropped. single() below
        // fails if more than one notification was posted.
        manager.setConfig(Gson().fromJson("{\"defaultIcon\":$icon,\"remoteEnabled\":false}", NotificationConfig::class.java))
        deliver("Hidden")

        val notification = posted().single()
        assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Open me", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("New gift", notification.tickerText.toString())
        assertTrue(logs("BlockingCoroutine").contains("Won't show remote notification: feature disabled"))
    }

    @Test
    fun sendPushPostsTheMessageToTheServer() {
        server.enqueue(MockResponse())
        val manager = build()

        // The entry with a null value is left out of the request body, as the expected JSON shows.
        manager.sendPush("friend", "gift", mapOf("item" to "sword", "note" to null))

        // The send runs off the test thread, so the request is awaited with a timeout. On timeout
        // takeRequest returns null and the !! fails the test.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /apps/game/users/friend/push HTTP/1.1", request.requestLine)
        assertTrue(request.getHeader("Authorization")!!.startsWith("Basic "))
        assertEquals("{\"notification\":{\"message\":{\"name\":\"gift\",\"params\":{\"item\":\"sword\"}}}}", request.body.readUtf8())

        // With the server gone, the failure is logged and doesn't reach the uncaught handler.
        val uncaught = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Collects any exception that escapes a background thread. The finally block puts the
        // previous handler back, even when the wait fails.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            server.shutdown()
            manager.sendPush("friend", "gift", emptyMap())
            awaitUntil { logs("NotificationApi").isNotEmpty() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertTrue(uncaught.isEmpty())
    }
}
