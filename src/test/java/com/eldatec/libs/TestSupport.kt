package com.eldatec.libs

import android.app.Application
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Looper
import androidx.core.app.JobIntentService
import com.eldatec.libs.analytics.AnalyticsListener
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.analytics.AnalyticsSessionListener
import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.notifications.FcmController
import com.eldatec.libs.notifications.NotificationBroadcastReceiver
import com.eldatec.libs.notifications.NotificationDisplayService
import com.eldatec.libs.notifications.NotificationInfo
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
    // JobIntentService keeps each service's enqueuer, which holds the JobScheduler of the app it first saw.
    (JobIntentService::class.java.getDeclaredField("sClassWorkEnqueuer").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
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

fun pendingDisplayJob(): JobInfo? = app.getSystemService(JobScheduler::class.java)!!.allPendingJobs
    .singleOrNull { it.service.className == NotificationDisplayService::class.java.name }

/**
 * Plays Android's part, which Robolectric's JobScheduler leaves out: while a NotificationDisplayService
 * job is pending, runs its work for each display broadcast sent since the last call, with the
 * notification info that the broadcast carried.
 */
fun runDisplayJobs() {
    val broadcasts = shadowOf(app).broadcastIntents.filter { it.action == NotificationBroadcastReceiver.DISPLAY_ACTION }
    shadowOf(app).clearBroadcastIntents()
    val job = pendingDisplayJob() ?: return
    app.getSystemService(JobScheduler::class.java)!!.cancel(job.id)
    val service = Robolectric.buildService(NotificationDisplayService::class.java).create().get()
    val onHandleWork = NotificationDisplayService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
        .apply { isAccessible = true }
    for (broadcast in broadcasts) {
        onHandleWork.invoke(service, Intent().putExtra(NotificationInfo.TAG, broadcast.getStringExtra(NotificationInfo.TAG)))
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
