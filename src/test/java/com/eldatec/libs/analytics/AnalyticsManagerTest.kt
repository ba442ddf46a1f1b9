/*
 * Robolectric tests that drive AnalyticsManager through its builder, sessions, events, header
 * modifiers and consent, and check results in Topaz's log, Flurry's warnings and a
 * RecordingListener. Each test starts from resetProcess, so no manager exists until finishInit
 * creates the one that getInstance returns. Sessions are opened and closed against one activity
 * per test, and events sent before the first start are queued in shared preferences and flushed in
 * order by it. topazTags cuts off headers, so most asserted strings hold only the event name and
 * its parameters.
 */
package com.eldatec.libs.analytics

import android.app.Activity
import com.dorrevo.eventscatalog.catalog.libs.iap.InAppBaseProto
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationPermissionStatus
import com.dorrevo.eventscatalog.catalog.libs.notifications.PermissionStatus
import com.dorrevo.eventscatalog.catalog.liveops.LiveopsMissionCompletedProto
import com.eldatec.libs.RecordingListener
import com.eldatec.libs.analytics.unity.AnalyticsWrapper
import com.eldatec.libs.app
import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.gdpr.GDPRHelper.ConsentStatus
import com.eldatec.libs.gdpr.OnConsentResolvedCallback
import com.eldatec.libs.logs
import com.eldatec.libs.newAnalytics
import com.eldatec.libs.resetProcess
import com.eldatec.libs.topazTags
import com.flurry.android.FlurryAgent
import com.google.protobuf.DynamicMessage
import com.localytics.android.SupportedPlatforms
import com.localytics.android.TopazClient
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {

    /**
     * One activity, set up once per test, passed to every startSession and endSession pair below.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val gdpr = GDPRHelper(app)
    private val listener = RecordingListener()

    /**
     * Clears the manager and Topaz singletons before each test, so the assertThrows on getInstance
     * holds and no earlier session, consent or queued event leaks in.
     */
    @Before
    fun setUp() = resetProcess()

    private fun topazLog() = logs(TopazClient.LOG_TAG)

    /**
     * Flurry writes its consent blocks here as "analytics blocked by gdpr" warnings.
     */
    private fun flurryWarnings() = logs("FlurryAnalytics")

    @Test
    fun finishInitBuildsTheManagerWithItsProvidersAndMonitoring() {
        val eventModifier = object : AnalyticsEventModifier {
            override fun editParameters(eventName: String, params: MutableMap<String, String>) {}
        }
        val headerModifier = object : AnalyticsHeaderModifier {
            override fun editHeader(header: MutableMap<String, String>) {}
        }
        val builder = AnalyticsManager.init(app, gdpr).withTopaz(true).withFlurry("FLURRY_KEY").withDebug(true)
            .withModifier(eventModifier).withModifier(headerModifier).withPlatform(SupportedPlatforms.GOOGLE)
        // Before finishInit no instance is set, and getInstance throws rather than returning null.
        assertThrows(IllegalArgumentException::class.java) { AnalyticsManager.getInstance() }

        val manager = builder.finishInit()

        assertSame(manager, AnalyticsManager.getInstance())
        assertTrue(manager.isDebug)
        // With both providers enabled, the list holds Topaz first and then Flurry.
        assertEquals(listOf(TopazAnalytics::class.java, FlurryAnalytics::class.java), manager.analyticsProviders.map { it.javaClass })
        assertEquals(setOf(eventModifier), manager.eventModifiers)
        assertEquals(setOf(headerModifier), manager.headerModifiers)
        manager.startSession(activity)
        manager.endSession(activity)
        // Ending a started session is what makes the Monitoring tag report the foreground session
        // length.
        assertTrue(logs("Monitoring").any { it.startsWith("Foreground session ended after") })
    }

    @Test
    fun firstStartOpensTheSessionEverywhereAndFlushesQueuedEventsInOrder() {
        gdpr.setConsent(ConsentStatus.Granted)
        val manager = newAnalytics(gdpr)
        manager.sendEvent("first")
        manager.sendEvent("second", mapOf("k" to "v"))
        // With no session open the events are not sent but stored under pending_events in the
        // manager's shared preferences.
        assertTrue(app.getSharedPreferences(AnalyticsManager.SHARED_PREFERENCE_TAG, 0).getString("pending_events", "")!!.contains("second"))

        // Two starts count twice; only the first opens the session and flushes the queue, so each
        // queued event reaches Topaz once.
        manager.startSession(activity)
        manager.startSession(activity)

        assertEquals(listOf("event first {}", "event second {k=v}"), topazTags())
        // The consent granted before init reaches Topaz as an identifier.
        assertTrue(topazLog().contains("identifier gdpr_consent=Granted"))

        // The second start holds the session open: its end closes nothing.
        manager.endSession(activity)
        assertFalse(topazLog().contains("close session"))
        manager.sendEvent("third")
        assertEquals("event third {}", topazTags().last())
        manager.endSession(activity)
        assertEquals("close session", topazLog().last())
        // An end with no session open does nothing, so the close is logged once in all.
        manager.endSession(activity)
        assertEquals(1, topazLog().count { it == "close session" })
    }

    @Test
    fun listenersHearSessionsAndPostedEventsWithTheirUniqueFlag() {
        val manager = newAnalytics()
        val sessionListener = RecordingListener()
        manager.addListener(listener)
        @Suppress("DEPRECATION")
        manager.addSessionListener(sessionListener)

        manager.startSession(activity)
        manager.sendEvent("plain", mapOf("a" to "1"))
        manager.sendEventOnce("unique")
        manager.endSession(activity)
        // After removeListener this listener hears nothing more, while the session listener still
        // hears the next start.
        manager.removeListener(listener)
        manager.startSession(activity)

        assertEquals(listOf("started", "plain {a=1}", "unique {} once", "ended"), listener.calls)
        // A listener added through the session-only method hears starts and ends but no events.
        assertEquals(listOf("started", "ended", "started"), sessionListener.calls)
    }

    @Test
    fun eventsDropInvalidParamsAndModifiersEditACopyInOrder() {
        val manager = AnalyticsManager.init(app, gdpr).withTopaz(false)
            .withModifier(object : AnalyticsEventModifier {
                override fun editParameters(eventName: String, params: MutableMap<String, String>) {
                    params["step"] = "1"
                    params["event"] = eventName
                }
            })
            .withModifier(object : AnalyticsEventModifier {
                override fun editParameters(eventName: String, params: MutableMap<String, String>) {
                    params["step"] = params["step"] + "2"
                }
            })
            .finishInit()
        manager.addListener(listener)
        manager.startSession(activity)
        // Only "ok" survives: a pair with an empty key or an empty value is dropped.
        val params = mapOf("ok" to "1", "" to "x", "empty" to "")

        manager.sendEvent("buy", params)

        // Modifiers run in the order they were added, so the second sees step=1 and turns it into
        // 12, and the event name is added by the first.
        assertEquals(listOf("event buy {ok=1, step=12, event=buy}"), topazTags())
        // Listeners get the parameters after invalid pairs are dropped but without the modifiers'
        // additions.
        assertEquals(listOf("started", "buy {ok=1}"), listener.calls)
        // The caller's map keeps all three entries, so the manager filters and edits a copy.
        assertEquals(3, params.size)
    }

    @Test
    fun sendOnceSendsEachNameOnceAlsoWhenQueued() {
        val manager = newAnalytics()
        val proto = NotificationPermissionStatus.newBuilder().setStatus(PermissionStatus.GRANTED).build()
        assertTrue(manager.sendEventOnce("tutorial"))
        // While no session is open a repeated name still returns true, yet the flush below sends
        // it once.
        assertTrue(manager.sendEventOnce("tutorial"))
        assertTrue(manager.sendProtobufEventOnce(proto))

        manager.startSession(activity)

        // A protobuf event is named by its message's full name, and an enum field is given by its
        // value name.
        assertEquals(listOf("event tutorial {}", "event catalog.libs.notifications.NotificationPermissionStatus {status=GRANTED}"), topazTags())
        // Once a name has been sent, a further call returns false and sends nothing, even with
        // other parameters.
        assertFalse(manager.sendEventOnce("tutorial", mapOf("other" to "params")))
        assertFalse(manager.sendProtobufEventOnce(proto))
        assertEquals(2, topazTags().size)
    }

    @Test
    fun protobufEventsGoByProtoNameWithTheirFieldsAsText() {
        val manager = newAnalytics()
        manager.startSession(activity)
        val metadata = InAppBaseProto.getDescriptor().findMessageTypeByName("InAppBaseMetadata")
        val payloadEntry = metadata.findFieldByName("payload").messageType
        val mission = LiveopsMissionCompletedProto.getDescriptor().findMessageTypeByName("LiveOpsMissionCompleted")
        val eventInfo = mission.findFieldByName("event_info").messageType

        // DynamicMessage is built from descriptors, so the event takes its name from the
        // descriptor and not from a generated class.
        manager.sendProtobufEvent(DynamicMessage.newBuilder(metadata)
            .setField(metadata.findFieldByName("vendor_id"), "v1")
            .setField(metadata.findFieldByName("step"), 3)
            .addRepeatedField(metadata.findFieldByName("payload"), DynamicMessage.newBuilder(payloadEntry)
                .setField(payloadEntry.findFieldByName("key"), "a")
                .setField(payloadEntry.findFieldByName("value"), "b").build())
            .build())
        manager.sendProtobufEvent(DynamicMessage.newBuilder(mission)
            .setField(mission.findFieldByName("event_info"), DynamicMessage.newBuilder(eventInfo)
                .setField(eventInfo.findFieldByName("name"), "summer").build())
            .build())

        // Scalars appear as text, repeated and nested messages as protobuf text format without
        // braces, and the fields are not in the order they were set: step was set before payload
        // but comes after it.
        assertEquals(listOf(
            "event catalog.libs.iap.InAppBaseMetadata {vendor_id=v1, payload=[key: \"a\" value: \"b\"], step=3}",
            "event catalog.liveops.LiveOpsMissionCompleted {event_info=name: \"summer\"}"), topazTags())
    }

    @Test
    fun trackScreenReachesTheProvidersOnlyInASession() {
        gdpr.setConsent(ConsentStatus.Denied)
        val manager = newAnalytics(gdpr)
        // Intro is tracked with no session open and reaches no provider.
        manager.trackScreen("Intro")
        manager.startSession(activity)

        manager.trackScreen("Home")

        assertEquals(listOf("screen Home"), topazTags())
        // Flurry logs the session and the screen, as an event, and the denied consent blocks both.
        assertEquals(2, flurryWarnings().count { it == "analytics blocked by gdpr, current consent = Denied" })
    }

    @Test
    fun headerModifiersMakeTheTopazSessionHeaderAndIdentifiersReachProviders() {
        val manager = AnalyticsManager.init(app, gdpr).withTopaz(false)
            .withModifier(object : AnalyticsHeaderModifier {
                override fun editHeader(header: MutableMap<String, String>) {
                    header["player"] = "p1"
                }
            })
            .finishInit()
        // createHeader returns the map that the header modifiers fill, here without any session.
        assertEquals(mapOf("player" to "p1"), manager.createHeader())

        manager.startSession(activity)
        // Added after the session started, this identifier does not change the session header but
        // shows up on the next event's log line.
        manager.addHeaderModifier("level", "7")
        manager.sendEvent("e")

        assertTrue(topazLog().contains("session header={player=p1}"))
        assertTrue(topazLog().last { it.startsWith("event e") }.contains("header={player=p1}"))
        assertTrue(topazLog().last { it.startsWith("event e") }.contains("level=7"))

        // A provider that refuses is logged, and outside debug nothing is thrown.
        manager.analyticsProviders += Proxy.newProxyInstance(AnalyticsProvider::class.java.classLoader,
            arrayOf(AnalyticsProvider::class.java)) { _, method, _ ->
            if (method.name == "setValueForIdentifier") throw IllegalStateException("refused") else null
        } as AnalyticsProvider
        // The proxy throws only for setValueForIdentifier, so this call reaches the error path;
        // withDebug was not set on this manager.
        manager.addHeaderModifier("vip", "yes")
        // Only the message's first line is compared, since the rest carries the stack trace.
        assertEquals("Could not add header modifier vip:yes. Exception: java.lang.IllegalStateException: refused",
            logs("AnalyticsManager").last().substringBefore("\n"))
    }

    @Test
    fun infoComesFromTopazExceptFreshInstall() {
        val manager = newAnalytics()
        @Suppress("DEPRECATION")
        assertTrue(manager.isFirstRun())
        manager.startSession(activity)

        @Suppress("DEPRECATION")
        run {
            // These infos are checked against AnalyticsInfoRetriever's own answers; ADVERTISING_ID
            // has none here, so getInfo returns the given default.
            assertEquals(AnalyticsInfoRetriever.isFirstRun(app).toString(), manager.getInfo(AnalyticsInfo.IS_FRESH_INSTALL))
            assertEquals(AnalyticsInfoRetriever.getFirstInstallId(app), manager.getInfo(AnalyticsInfo.FIRST_INSTALL_ID))
            assertEquals(AnalyticsInfoRetriever.getActivationDate(app), manager.getInfo(AnalyticsInfo.ACTIVATION_DATE))
            assertEquals(AnalyticsInfoRetriever.getLastAccessDate(app), manager.getInfo(AnalyticsInfo.LAST_ACCESS_DATE))
            assertEquals("true", manager.getInfo(AnalyticsInfo.IS_FIRST_INSTALL))
            assertEquals("none", manager.getInfo(AnalyticsInfo.ADVERTISING_ID, "none"))
        }
        assertNull(AnalyticsInfoRetriever.getAdvertisingId(app))
        assertTrue(AnalyticsInfoRetriever.getFirstInstallId(app).isNotEmpty())
        assertTrue(AnalyticsInfoRetriever.isFirstInstall(app))

        // A second session ends the first run.
        manager.endSession(activity)
        manager.startSession(activity)
        // The first run ends with the second session, not with the end of the first.
        assertFalse(AnalyticsInfoRetriever.isFirstRun(app))
    }

    @Test
    fun flurryWaitsForConsentAndEachCallbackRunsOnce() {
        val manager = newAnalytics(gdpr)
        val heard = mutableListOf<String>()
        fun callback(name: String) = object : OnConsentResolvedCallback() {
            override fun onConsentResolved(consentStatus: ConsentStatus) {
                heard += "$name:$consentStatus"
            }
        }
        gdpr.addOnConsentResolvedCallback(callback("before"))
        manager.startSession(activity)
        // With consent unresolved the callback is not called, and Flurry logs no block warning
        // although the session has started.
        assertTrue(heard.isEmpty())
        assertTrue(flurryWarnings().isEmpty())

        gdpr.setConsent(ConsentStatus.Granted)
        gdpr.addOnConsentResolvedCallback(callback("after"))
        // Setting the same consent again calls neither callback a second time, so each is heard
        // exactly once.
        gdpr.setConsent(ConsentStatus.Granted)

        assertEquals(listOf("before:Granted", "after:Granted"), heard)
        // A new GDPRHelper reads back the same consent, so it outlives the instance that set it.
        assertEquals(ConsentStatus.Granted, GDPRHelper(app).currentConsent)
        // Flurry's session starts once consent is granted, even though startSession came before
        // it.
        assertTrue(FlurryAgent.isSessionActive())
        assertTrue(flurryWarnings().isEmpty())
    }

    @Test
    fun unityTrackerOpensOneSessionPerStartAndUnregistersOnDestroy() {
        val manager = newAnalytics()
        manager.addListener(listener)
        val controller = Robolectric.buildActivity(Activity::class.java).setup()

        AnalyticsWrapper.init(controller.get(), manager)
        // Init counts the already resumed activity, so a session starts at once.
        assertEquals(listOf("started"), listener.calls)
        controller.pause().resume()
        // A pause and resume of the same activity keeps the session open.
        assertEquals(listOf("started"), listener.calls)
        // The next activity starts and resumes before the first one stops and finishes.
        controller.pause()
        val next = Robolectric.buildActivity(Activity::class.java).setup()
        controller.stop().destroy()
        // The next activity started before this one stopped, so stopping and destroying the first
        // ends nothing.
        assertEquals(listOf("started"), listener.calls)
        next.pause().stop()
        // The session ends only when no tracked activity is left started.
        assertEquals(listOf("started", "ended"), listener.calls)
        next.destroy()
        Robolectric.buildActivity(Activity::class.java).setup()

        // After both activities are destroyed, a new activity's start and resume open no session.
        assertEquals(listOf("started", "ended"), listener.calls)
    }
}
