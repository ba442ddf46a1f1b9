package com.eldatec.libs

import android.app.Application
import android.app.Service
import android.os.Looper
import com.eldatec.libs.analytics.AnalyticsListener
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.analytics.AnalyticsSessionListener
import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.notifications.FcmController
import com.eldatec.libs.notifications.NotificationStatePersistence
import com.localytics.android.TopazClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

val app: Application get() = RuntimeEnvironment.getApplication()

/**
 * Each test is a fresh app process: the libraries' singletons, and Topaz's, start empty.
 */
fun resetProcess() {
    AnalyticsManager.instance = null
    NotificationStatePersistence.instance = null
    FcmController.instance = null
    for ((field, value) in listOf("context" to null, "isOpen" to false)) {
        TopazClient::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, value)
    }
}

fun newAnalytics(gdprHelper: GDPRHelper = GDPRHelper(app)): AnalyticsManager =
    AnalyticsManager.init(app, gdprHelper).withTopaz(false).withFlurry("FLURRY_KEY").finishInit()

/**
 * Idles the main looper until the condition holds, for five seconds at most.
 */
fun awaitUntil(condition: () -> Boolean) {
    repeat(250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(20)
    }
    throw AssertionError("Condition not met in time")
}

/**
 * Plays Android's part: runs each service that the code started.
 */
fun runStartedServices() {
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: return
        @Suppress("UNCHECKED_CAST")
        val serviceClass = Class.forName(intent.component!!.className) as Class<Service>
        Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1)
    }
}

fun logs(tag: String): List<String> = ShadowLog.getLogsForTag(tag).map { it.msg }

/**
 * Topaz's event and screen lines, without the header and identifiers.
 */
fun topazTags(): List<String> = logs(TopazClient.LOG_TAG)
    .filter { it.startsWith("event ") || it.startsWith("screen ") }
    .map { it.substringBefore(" header=") }

class RecordingListener : AnalyticsListener, AnalyticsSessionListener {
    val calls = mutableListOf<String>()

    override fun onSessionStarted() {
        calls += "started"
    }

    override fun onSessionEnded() {
        calls += "ended"
    }

    override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
        calls += "$name $params${if (unique) " once" else ""}"
    }
}
