/*
 * Tests for remote config against a MockWebServer: the URL and auth header built by
 * RemoteConfigUrl, the outcomes of RemoteConfig.forceUpdate, and how ABTestManager stores and
 * attributes tests. Responses are queued in advance with respond. Both UpdateListener strings and
 * ABTestListener booleans go into the single queue heard. Tests read them back in order with
 * next().
 */
package com.eldatec.libs.remoteconfig

import android.util.Base64
import com.eldatec.libs.RecordingListener
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.app
import com.eldatec.libs.newAnalytics
import com.eldatec.libs.notifications.NotificationConfig
import com.eldatec.libs.remoteconfig.abtest.ABTest
import com.eldatec.libs.remoteconfig.abtest.ABTestListener
import com.eldatec.libs.remoteconfig.abtest.ABTestManager
import com.eldatec.libs.remoteconfig.abtest.ABTestState
import com.eldatec.libs.resetProcess
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    private val server = MockWebServer()
    private val heard = LinkedBlockingQueue<Any>()
    /**
     * Holds three tests: t1 is running and has a version and group, t2 has state noanalytics, and
     * t3 is finished.
     */
    private val testsBody = "{\"TFGABTests\":{\"tests\":[{\"name\":\"t1\",\"version\":2,\"group\":\"B\",\"state\":\"running\"}," +
        "{\"name\":\"t2\",\"state\":\"noanalytics\"},{\"name\":\"t3\",\"state\":\"finished\"}]}}"

    @Before
    fun setUp() {
        resetProcess()
        server.start()
        // The trailing slash is trimmed because the URL builder adds its own path to this base.
        // The second test strips the same base to compare paths.
        System.setProperty(RemoteConfigUrl.BASE_URL_PROPERTY, server.url("/").toString().trimEnd('/'))
    }

    @After
    fun tearDown() {
        System.clearProperty(RemoteConfigUrl.BASE_URL_PROPERTY)
        server.shutdown()
    }

    /**
     * An empty string stands for a 500 response; any other string becomes the response body.
     */
    private fun respond(vararg bodies: String) = bodies.forEach {
        server.enqueue(if (it.isEmpty()) MockResponse().setResponseCode(500) else MockResponse().setBody(it))
    }

    /**
     * Waits up to five seconds and returns null on timeout, so a missing event shows up as null in
     * the lists being compared.
     */
    private fun next() = heard.poll(5, TimeUnit.SECONDS)

    private val updates = object : UpdateListener {
        override fun onUpdateStarted() { heard += "started" }
        override fun onUpdateFinished() { heard += "finished" }
        override fun onUpdateFailed() { heard += "failed" }
        override fun onUpdateUnnecessary() { heard += "unnecessary" }
    }

    private fun abTests(remoteConfig: RemoteConfig, analyticsListener: RecordingListener = RecordingListener()) =
        ABTestManager(app, newAnalytics().also { it.addListener(analyticsListener) }, object : ABTestListener {
            override fun onTestsHandled(success: Boolean) {
                heard += success
            }
        }, remoteConfig)

    @Test
    fun urlCarriesTheBasicAndExtraParametersEncodedAndAuthDependsOnDebug() {
        // With the override cleared, the default production and staging hosts are used.
        System.clearProperty(RemoteConfigUrl.BASE_URL_PROPERTY)
        val url = RemoteConfigUrl.get(app, mapOf("ab" to "x y&z"), false)

        // The no-argument get returns the URL from the call just before it.
        assertEquals(url, RemoteConfigUrl.get())
        val basic = RemoteConfigUrl.getQueryBasicParameters(app)
        // The extra parameter is form-encoded: the space becomes + and the & becomes %26.
        assertEquals("https://config.example/config?$basic&ab=x+y%26z", url)
        assertTrue(basic.startsWith("bundle_id=com.eldatec.libs&platform=android&build_n="))
        assertTrue(basic.contains("&language=${Locale.getDefault().language}&"))
        assertTrue(basic.endsWith("&fiu=${AnalyticsInfoRetriever.getFirstInstallId(app)}&fresh_install=true"))
        assertTrue(RemoteConfigUrl.get(app, null, true).startsWith("https://config-staging.example/config?bundle_id="))
        val auth = RemoteConfigUrl.getAuthProperty(false)
        // The header is "Basic " followed by non-empty Base64. It differs between debug and
        // non-debug.
        assertTrue(Base64.decode(auth.removePrefix("Basic "), Base64.NO_WRAP).isNotEmpty())
        assertNotEquals(auth, RemoteConfigUrl.getAuthProperty(true))
    }

    @Test
    fun forceUpdateFetchesTheConfigAndListenersHearEachOutcome() {
        val body = "{\"TFGNotifications\":{\"defaultTitle\":\"Remote\"},\"other\":1}"
        // Four updates are queued: a body, the same body again, a 500, and text that is not JSON.
        // They map to finished, unnecessary, failed and failed.
        respond(body, body, "", "not json")
        val remoteConfig = RemoteConfig(app, false)
        // Only keys with a default are kept. So "other" stays null even though the response
        // contains it.
        remoteConfig.defineDefaultValue("TFGNotifications", NotificationConfig())
        remoteConfig.registerListener(updates)
        assertNull((remoteConfig.getData("TFGNotifications") as NotificationConfig).defaultTitle)

        repeat(4) { remoteConfig.forceUpdate() }

        assertEquals(listOf("started", "finished", "started", "unnecessary", "started", "failed", "started", "failed"), List(8) { next() })
        assertEquals("Remote", (remoteConfig.getData("TFGNotifications") as NotificationConfig).defaultTitle)
        assertFalse(remoteConfig.hasDefaultValue("other"))
        assertNull(remoteConfig.getData("other"))
        val request = server.takeRequest()
        assertEquals(RemoteConfigUrl.get().substringAfter(server.url("/").toString().trimEnd('/')), request.path)
        assertEquals(RemoteConfigUrl.getAuthProperty(false), request.getHeader("Authorization"))
    }

    @Test
    fun abTestsAreStoredAttributedOnceForTrackableTestsAndReported() {
        // The second and third responses mark t2 as running, so t2 becomes trackable from the
        // second update onward.
        respond(testsBody, testsBody.replace("noanalytics", "running"), testsBody.replace("noanalytics", "running"))
        val remoteConfig = RemoteConfig(app, false)
        val analyticsListener = RecordingListener()
        val manager = abTests(remoteConfig, analyticsListener)

        manager.updateTests()
        assertEquals(true, next())
        // All three tests are stored, including the finished one.
        assertEquals(listOf("t1", "t2", "t3"), ABTestState.load(app).tests.map { it.name })
        remoteConfig.forceUpdate()
        assertEquals(true, next())
        remoteConfig.forceUpdate()
        assertEquals(true, next())

        val attributions = analyticsListener.calls.filter { it.startsWith("ABTestAttribution") }
        // t1 is attributed once, on the first update. t2 is attributed once it is running, and
        // neither is attributed again. t3 is never attributed because it is finished.
        assertEquals(2, attributions.size)
        assertTrue(attributions[0].contains("name=t1") && attributions[0].contains("version=2") && attributions[0].contains("group=B"))
        assertTrue(attributions[1].contains("name=t2") && attributions[1].contains("group=undef"))
    }

    @Test
    fun failuresInRetryModeRetryThenReportFalse() {
        // Three of the four 500 responses are used by updateTests, which tries three times in
        // total before reporting false. The fourth is left for the forceUpdate below.
        respond("", "", "", "")
        val remoteConfig = RemoteConfig(app, false)
        abTests(remoteConfig).updateTests()

        assertEquals(false, next())
        assertEquals(3, server.requestCount)
        // Out of retry mode, a failure is neither retried nor reported.
        remoteConfig.registerListener(updates)
        remoteConfig.forceUpdate()
        assertEquals(listOf("started", "failed"), List(2) { next() })
    }

    @Test
    fun abTestDefaultsStatesAndEqualityByName() {
        val test = ABTest()
        // A fresh test counts as joined and trackable, and not finished.
        assertEquals("undef", test.group)
        assertEquals("default", test.state)
        assertTrue(test.isJoined && test.isTrackable && !test.isFinished)
        // An empty group reads back as "undef". The finished state makes the test neither joined
        // nor trackable.
        test.group = ""
        test.state = "finished"
        test.version = -1
        assertEquals("undef", test.group)
        assertTrue(!test.isJoined && test.isFinished && !test.isTrackable)
        test.state = "noanalytics"
        assertFalse(test.isTrackable)
        // Equality compares names only, so a different version does not matter.
        assertEquals(ABTest().apply { name = "a" }, ABTest().apply { name = "a"; version = 3 })
        assertNotEquals(ABTest().apply { name = "a" }, ABTest().apply { name = "b" })
    }
}
