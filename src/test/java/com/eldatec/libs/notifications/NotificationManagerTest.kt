/*
 * Robolectric tests of the notification manager from build through display, alarms, opening and
 * dismissal. build wires a fresh AnalyticsManager, whose RecordingListener records the events
 * sent, and a RemoteConfig into the builder with a default NotificationConfig parsed from JSON,
 * then settles. settle is the order every check depends on: it waits on the manager's executor,
 * idles the main looper so broadcasts are delivered, then runs the display jobs those broadcasts
 * enqueued, which Robolectric does not run itself. Posted notifications, alarms and the state are
 * then read from the shadows and the state retriever.
 */
package com.eldatec.libs.notifications

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import com.eldatec.libs.RecordingListener
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.app
import com.eldatec.libs.awaitUntil
import com.eldatec.libs.logs
import com.eldatec.libs.newAnalytics
import com.eldatec.libs.remoteconfig.RemoteConfig
import com.eldatec.libs.remoteconfig.RemoteConfigUrl
import com.eldatec.libs.resetProcess
import com.eldatec.libs.pendingDisplayJob
import com.eldatec.libs.runDisplayJobs
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer

/**
 * Reports 2.0, so the receiver test can mark infos with this version as current and drop others.
 */
class OtherAppVersion : AppVersionIdentifier {
    override val appVersion = "2.0"
}

@RunWith(RobolectricTestRunner::class)
class NotificationManagerTest {

    /**
     * A system drawable, giving every info and the default config a small icon that resolves.
     */
    private val icon = android.R.drawable.ic_dialog_info
    private val listener = RecordingListener()
    private lateinit var analytics: AnalyticsManager
    private lateinit var remoteConfig: RemoteConfig

    @Before
    fun setUp() {
        // Fresh singletons and a new analytics manager per test, so the listener's calls start
        // empty apart from what build itself sends.
        resetProcess()
        analytics = newAnalytics().also { it.addListener(listener) }
        remoteConfig = RemoteConfig(app, false)
    }

    /**
     * The configure block runs last, after the analytics, remote config and default config are
     * set, and settle runs before build returns.
     */
    private fun build(config: String = "{\"defaultIcon\":$icon}", configure: NotificationManagerBuilder.() -> Unit = {}) =
        NotificationManager.init(app).withAnalyticsManager(analytics).withRemoteConfig(remoteConfig)
            .withDefaultConfig(Gson().fromJson(config, NotificationConfig::class.java))
            .apply(configure).build().also { settle(it) }

    private fun info(code: String) = NotificationInfo().withCode(code).withSmallIcon(icon).withTitle("Title $code").withText("Text $code")

    /**
     * Waits for the manager's queued work, then delivers the broadcasts and runs the display jobs
     * they enqueued.
     */
    private fun settle(manager: NotificationManager) {
        manager.executor.submit {}.get()
        // Delivers the broadcasts the executor's work sent, so runDisplayJobs finds them.
        shadowOf(Looper.getMainLooper()).idle()
        runDisplayJobs()
    }

    /**
     * The tests read the state object the manager holds, as the first test checks with assertSame.
     */
    private fun state(manager: NotificationManager) = manager.stateRetriever.getStateSync()!!

    private fun posted(): List<Notification> =
        shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications

    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms

    /**
     * Posting happens after the display job, so the count is awaited with a timeout rather than
     * read once.
     */
    private fun awaitPosted(count: Int): List<Notification> {
        awaitUntil { posted().size == count }
        return posted()
    }

    @Test
    fun buildUsesTheStateAndTheRemoteConfigAndSetsUpEventsAndPush() {
        val saved = NotificationState()
        saved.addSchedule(info("old"))
        saved.addPendingEvent(NotificationEvent.forDismissEvent(info("old")))
        // A saved schedule and pending dismiss event, to see what build does with them.
        NotificationStatePersistence.save(app, saved)
        // Read back from the file, as the next process does.
        awaitUntil { NotificationStatePersistence.loadFromPersistence(app).schedules.map { it.code } == listOf("old") }

        val manager = build()

        val state = state(manager)
        assertSame(NotificationStatePersistence.instance, state)
        // The state's config is the same object remote config returns under TFGNotifications.
        assertSame(remoteConfig.getData("TFGNotifications"), state.config)
        // The default JSON has no title, so defaultTitle falls back to the package name.
        assertEquals(app.packageName, state.config.defaultTitle)
        // Build leaves no saved schedule and sends the saved dismiss event, both as a named event
        // and as its cataloged protobuf.
        assertTrue(state.schedules.isEmpty())
        assertTrue(state.pendingEvents.isEmpty())
        assertTrue(listener.calls.any { it.startsWith("NotificationDismissed {Id=old, Message=Title old - Text old") })
        assertTrue(listener.calls.contains(
            "catalog.libs.notifications.NotificationDismissed {id=old, title=Title old, body=Text old, source=LOCAL_NOTIFICATION}"))
        // Build reports the permission state as an event and remembers it as lastToggleStatus.
        assertTrue(listener.calls.contains("NotificationPermissionYes {}"))
        assertEquals(true, state.lastToggleStatus)
        assertNotNull(FcmController.instance!!.notificationApiService)

        // With the manager running, a pending event added to the state is sent at once and not
        // kept.
        state.addPendingEvent(NotificationEvent.forOpenEvent(info("new")))
        assertTrue(listener.calls.last().startsWith("catalog.libs.notifications.NotificationAccepted {id=new"))
        assertTrue(state.pendingEvents.isEmpty())
    }

    @Test
    fun remoteConfigUpdateReplacesTheNotificationConfig() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{\"TFGNotifications\":{\"defaultIcon\":$icon,\"gcmAppName\":\"remote\"}}"))
        // Points remote config at the mock server; the finally clears the property so later tests
        // use the default URL.
        System.setProperty(RemoteConfigUrl.BASE_URL_PROPERTY, server.url("/").toString().trimEnd('/'))
        try {
            val manager = build()
            remoteConfig.forceUpdate()
            // The update lands after forceUpdate returns, so the test waits for the new gcmAppName
            // to reach the state's config.
            awaitUntil { state(manager).config.gcmAppName == "remote" }
        } finally {
            System.clearProperty(RemoteConfigUrl.BASE_URL_PROPERTY)
            server.shutdown()
        }
    }

    @Test
    fun notifyPostsASystemNotificationWithTheInfoFields() {
        val manager = build()
        manager.notify(info("sale").withLargeIcon(icon).withBigPicture(icon).withTicker("tick")
            .withBigPictureTitle("Big").withBigPictureText("Summary").withChannel("offers").withPriority(1)
            .withVisibility(1).withGroup("shop").withColorArgb(0xFF00FF00.toInt())
            .withLights(0xFFFF0000.toInt(), 100, 200).withVibration(0, 50).withDefaultSound(true))
        settle(manager)

        val notification = awaitPosted(1).single()
        val extras = notification.extras
        assertEquals("Title sale", extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Text sale", extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals("tick", notification.tickerText.toString())
        assertEquals(icon, notification.smallIcon.resId)
        assertNotNull(notification.getLargeIcon())
        assertEquals("Big", extras.getCharSequence(Notification.EXTRA_TITLE_BIG).toString())
        assertEquals("Summary", extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString())
        assertNotNull(extras.get(Notification.EXTRA_PICTURE))
        assertEquals("offers", notification.channelId)
        // Lights, vibration and sound are set on the channel created for "offers", not read from
        // the notification.
        val channel = app.getSystemService(android.app.NotificationManager::class.java)!!.getNotificationChannel("offers")
        assertEquals(0xFFFF0000.toInt(), channel.lightColor)
        assertArrayEquals(longArrayOf(0, 50), channel.vibrationPattern)
        assertNotNull(channel.sound)
        @Suppress("DEPRECATION")
        assertEquals(1, notification.priority)
        assertEquals(1, notification.visibility)
        assertEquals("shop", notification.group)
        assertEquals(0xFF00FF00.toInt(), notification.color)
        // The notification is cancelled when tapped.
        assertTrue(notification.flags and Notification.FLAG_AUTO_CANCEL != 0)
        // Display takes a wake lock, still held when this check runs.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun notifyShowsACustomLayoutWithItsProperties() {
        val manager = build()
        manager.notify(NotificationInfo().withCode("custom").withSmallIcon(icon).withCustomNotification(
            CustomNotification("android", android.R.layout.simple_list_item_2, listOf(
                CustomNotification.Property(android.R.id.text1, PropertyType.TEXT_VIEW_TEXT, "Hello"),
                CustomNotification.Property(android.R.id.icon, PropertyType.IMAGE_VIEW_RESOURCE, icon)))))
        settle(manager)

        @Suppress("DEPRECATION")
        assertEquals(android.R.layout.simple_list_item_2, awaitPosted(1).single().contentView.layoutId)
    }

    @Test
    fun notifyRefusesIncompleteInfosAndDisabledConfigs() {
        // A config with no default icon, so an info with icon 0 has nothing to fall back on.
        val manager = build("{}")
        val custom = { packageName: String, layout: Int ->
            NotificationInfo().withCode("c").withSmallIcon(icon).withCustomNotification(CustomNotification(packageName, layout, emptyList()))
        }
        manager.notify(null)
        manager.notify(info("no icon").withSmallIcon(0))
        manager.notify(info("no code").withCode(null))
        manager.notify(info("no text").withText(null))
        // An empty randomTexts array counts the same as no text.
        manager.notify(info("no random text").withText(null).withRandomTexts(arrayOf()))
        manager.notify(custom("", android.R.layout.simple_list_item_1))
        manager.notify(custom("android", 0))
        settle(manager)
        // With enabled false even a complete info is refused.
        manager.setConfig(Gson().fromJson("{\"enabled\":false}", NotificationConfig::class.java))
        manager.notify(info("disabled"))
        settle(manager)

        assertEquals(listOf(
            "Can't show: null NotificationInfo given",
            "Can't show: NotificationInfo must have a small icon, or the config should specify a default one",
            "Can't show: NotificationInfo must have a code",
            "Can't show: NotificationInfo must have: text or randomTexts",
            "Can't show: NotificationInfo must have: text or randomTexts",
            "Can't show: CustomNotification must have a package name",
            "Can't show: CustomNotification must have a valid remote view id",
            "Can't show: notifications are disabled"), logs("NotificationManager").filter { it.startsWith("Can't") })
        // No refused info enqueued a display job or posted anything.
        assertNull(pendingDisplayJob())
        assertTrue(posted().isEmpty())
    }

    @Test
    fun delayedNotifySetsAnAlarmWhoseBroadcastDisplaysIt() {
        val manager = build()
        manager.notify(info("later").withDelayInHours(2))
        settle(manager)

        val alarm = alarms().single()
        // Two hours ahead, with one minute of slack for the time between notify and this check.
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(119))
        assertEquals(listOf("later"), state(manager).schedules.map { it.code })
        // Firing the alarm sends the display broadcast, which settle turns into a posted
        // notification.
        alarm.operation!!.send()
        settle(manager)

        assertEquals("Title later", awaitPosted(1).single().extras.getString(Notification.EXTRA_TITLE))
        // Displaying a scheduled info removes its schedule from the state.
        assertTrue(state(manager).schedules.isEmpty())
    }

    @Test
    fun clearSchedulesRescheduleAndClearCancelTheAlarms() {
        val manager = build()
        manager.notify(info("a").withDelayInHours(1))
        manager.notify(info("b").withDelayInHours(1))
        manager.notify(info("now"))
        settle(manager)
        // The info with no delay is posted at once, so only the two delayed ones set alarms.
        assertEquals(2, alarms().size)

        // Clearing by code drops the state entry and cancels its alarm, leaving b's alarm in
        // place.
        manager.clearSchedules("a")
        assertEquals(listOf("b"), state(manager).schedules.map { it.code })
        assertEquals(1, alarms().size)
        // Rescheduling from the state keeps one alarm per schedule and adds no duplicates.
        manager.reschedule()
        assertEquals(listOf("b"), state(manager).schedules.map { it.code })
        assertEquals(1, alarms().size)
        awaitPosted(1)
        // clear removes schedules, alarms and posted notifications alike.
        manager.clear()
        settle(manager)

        assertTrue(alarms().isEmpty())
        assertTrue(state(manager).schedules.isEmpty())
        assertTrue(posted().isEmpty())
    }

    @Test
    fun retentionConfigSchedulesTheRetentionNotification() {
        val manager = build("{\"defaultIcon\":$icon,\"retentionEnabled\":true,\"retentionTitle\":\"Come back\"," +
            "\"retentionMessages\":[\"We miss you\",\"New levels\"],\"retentionDays\":[1,3]}")

        // Each day has its own alarm, and rescheduling keeps both.
        manager.reschedule()
        // Sorted by trigger time, first is the day-1 alarm and alarm the day-3 one, which is the
        // one fired below.
        val (first, alarm) = alarms().sortedBy { it.triggerAtMs }.also { assertEquals(2, it.size) }
        // Each trigger lies at least its day count ahead, less one minute.
        assertTrue(first.triggerAtMs > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1) - 60_000)
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3) - 60_000)
        // Both retention schedules share RETENTION_CODE, one per entry in retentionDays.
        assertEquals(listOf(NotificationManager.RETENTION_CODE, NotificationManager.RETENTION_CODE), state(manager).schedules.map { it.code })
        alarm.operation!!.send()
        settle(manager)

        val extras = awaitPosted(1).single().extras
        assertEquals("Come back", extras.getString(Notification.EXTRA_TITLE))
        // Either retention message may be the text.
        assertTrue(extras.getCharSequence(Notification.EXTRA_TEXT).toString() in listOf("We miss you", "New levels"))
    }

    @Test
    fun openingRecordsTheEventAndStartsTheTarget() {
        val manager = build()
        manager.notify(info("open"))
        settle(manager)

        // Tapping runs the content intent, which starts NotificationActivity with the info carried
        // as an extra.
        awaitPosted(1).single().contentIntent.send()
        settle(manager)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, opened.component!!.className)
        assertEquals("open", NotificationInfo.fromIntent(opened, app).code)
        assertTrue(listener.calls.any { it.startsWith("NotificationAccepted {Id=open") })

        val toTarget = info("target").withTargetActivity(Activity::class.java)
        // An open broadcast for an info with a target activity starts that activity instead.
        app.sendBroadcast(Intent(NotificationBroadcastReceiver.OPEN_ACTION).setClass(app, NotificationBroadcastReceiver::class.java)
            .putExtra(NotificationInfo.TAG, toTarget.toJson(app)))
        settle(manager)
        assertEquals(Activity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The delete intent is what records a dismissal.
        posted().single().deleteIntent.send()
        settle(manager)
        assertTrue(listener.calls.any { it.startsWith("NotificationDismissed {Id=open") })
    }

    @Test
    fun notificationActivityOpensTheLaunchActivityWithTheExtras() {
        val main = ComponentName(app, "com.example.MainActivity")
        // Registers a launcher activity, so NotificationActivity has one to resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })

        val activity = Robolectric.buildActivity(NotificationActivity::class.java, Intent().putExtra("k", "v")).create().get()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(main, started.component)
        assertEquals("v", started.getStringExtra("k"))
        // It passes its extras on to the launch activity and finishes itself.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun displayOpenAndDismissAreSentAsEventsAndCatalogedProtobufs() {
        val manager = build()
        // Drops the events build sent, so only this notification's events are checked.
        listener.calls.clear()
        manager.notify(info("e").withAnalyticsData(mapOf("campaign" to "x")))
        settle(manager)
        awaitPosted(1).single().deleteIntent.send()
        settle(manager)

        // Each step is sent twice, as a named event and as its cataloged protobuf, display before
        // dismiss.
        assertEquals(listOf("NotificationReceived", "catalog.libs.notifications.NotificationReceived",
            "NotificationDismissed", "catalog.libs.notifications.NotificationDismissed"), listener.calls.map { it.substringBefore(" ") })
        // The info's analytics data comes first in the named event's parameters, followed by Id,
        // Message and When.
        assertTrue(listener.calls[0].startsWith("NotificationReceived {campaign=x, Id=e, Message=Title e - Text e, When="))
        val seconds = listener.calls[1].substringAfter("receive_time_seconds_since_epoch=").substringBefore("}").toLong()
        // The protobuf's receive time is in whole seconds since the epoch, checked against now
        // within a minute.
        assertTrue(Math.abs(seconds - System.currentTimeMillis() / 1000) < 60)
    }

    @Test
    fun receiverDropsInvalidNotificationsButRecordsTheirDisplay() {
        // The builder's app version identifier reports 2.0.
        val manager = build { withAppVersionIdentifier(OtherAppVersion::class.java) }
        val receiver = NotificationBroadcastReceiver()
        // Calls onReceive directly, with no broadcast delivery.
        fun display(info: NotificationInfo) = receiver.onReceive(app,
            Intent(NotificationBroadcastReceiver.DISPLAY_ACTION).putExtra(NotificationInfo.TAG, info.toJson(app)))

        // The three infos fail the version, icon and custom image checks, the last two by passing
        // a string id where a drawable is needed.
        display(info("old version").withAppVersion("1.0"))
        display(info("not a drawable").withAppVersion("2.0").withSmallIcon(android.R.string.ok))
        display(info("bad custom image").withAppVersion("2.0").withCustomNotification(CustomNotification("android",
            android.R.layout.simple_list_item_1, listOf(CustomNotification.Property(android.R.id.icon, PropertyType.IMAGE_VIEW_RESOURCE, android.R.string.ok)))))
        // No info extra, logged as a null info.
        receiver.onReceive(app, Intent(NotificationBroadcastReceiver.DISPLAY_ACTION))
        receiver.onReceive(app, Intent("unknown").putExtra(NotificationInfo.TAG, info("x").toJson(app)))
        assertNull(pendingDisplayJob())
        // None of the invalid infos enqueued a display job, yet each of the three was still
        // reported as received.
        assertEquals(3, listener.calls.count { it.startsWith("NotificationReceived ") })

        display(info("valid").withAppVersion("2.0"))
        assertNotNull(pendingDisplayJob())
        assertTrue(logs("NotificationBroadcastReceiver").containsAll(listOf("Null Notification info", "Unknown action: unknown")))
    }

    @Test
    fun badgeSupportIsAnsweredByTheLauncher() {
        // isBadgeSupported returns false in this test environment.
        assertFalse(build().isBadgeSupported())
    }

    @Test
    fun notificationInfoSurvivesJsonWithIconsRepairedByName() {
        val original = info("json").withLargeIcon(icon).withExtra("count", 3).withExtra("flag", true).withExtra("name", "n")
        // Swaps the saved small icon id for a number that matches no resource.
        val json = original.toJson(app).replace("\"smallIcon\":$icon", "\"smallIcon\":12345")

        val copy = NotificationInfo.fromIntent(Intent().putExtra(NotificationInfo.TAG, json), app)

        // The copy equals the original even though the JSON carried a different small icon id.
        assertEquals(original, copy)
        // The small icon comes back as the real resource, so the JSON carries more than the
        // number.
        assertEquals(icon, copy.smallIcon)
        assertEquals(icon, copy.largeIcon)
        assertEquals("Title json", copy.title)
        // A stored number comes back as the type of the default given, Int, Long or Double.
        assertEquals(3, copy.getExtra("count", 0))
        assertEquals(3L, copy.getExtra("count", 0L))
        assertEquals(3.0, copy.getExtra("count", 0.0), 0.0)
        assertEquals(true, copy.getExtra("flag", false))
        assertEquals("n", copy.getExtra("name", "default"))
        // A type mismatch, such as a number read with a String default, returns the default.
        assertEquals("default", copy.getExtra("count", "default"))
        assertEquals(7, copy.getExtra("missing", 7))
        // An empty string gives null instead of throwing.
        assertNull(NotificationInfo.fromJson("", app))
    }
}
