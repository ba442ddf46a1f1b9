/*
 * Tests how EmbraceSessionGatingService strips breadcrumbs and custom properties from session and
 * event messages. It decides from two sets in the local session config: the components to gate and
 * the events sent in full. The service's constructor hands its ConfigListener to a callback, which
 * the test stores in configListener. Calling that listener with a new Config replaces both sets
 * for the calls that follow.
 */
package io.embrace.android.embracesdk

import io.embrace.android.embracesdk.logging.InternalEmbraceLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EmbraceSessionGatingServiceTest {

    private var configListener: ConfigListener? = null
    private val properties = mapOf<String, Any>("k" to "v")
    /**
     * One breadcrumb of each kind, so kept() shows exactly which kinds survived gating.
     */
    private val breadcrumbs = Breadcrumbs.newBuilder().withCustomBreadcrumbs(listOf("custom")).withViewBreadcrumbs(listOf("view"))
        .withFragmentBreadcrumbs(listOf("fragment")).withTapBreadcrumbs(listOf("tap")).withWebViewBreadcrumbs(listOf("web")).build()

    private fun service(components: Set<String>, fullSessionEvents: Set<String>) = EmbraceSessionGatingService(InternalEmbraceLogger(),
        LocalConfig(LocalConfig.Configurations(LocalConfig.SessionConfig(components, fullSessionEvents)))) { configListener = it }

    /**
     * Flattens the kept breadcrumbs in a fixed order: custom, view, fragment, tap, web view.
     */
    private fun kept(message: SessionMessage) = message.breadcrumbs.run {
        listOf(customBreadcrumbs, viewBreadcrumbs, fragmentBreadcrumbs, tapBreadcrumbs, webViewBreadcrumbs).flatten()
    }

    private fun event(type: EmbraceEvent.Type) = EventMessage(Event(type, properties))

    @Test
    fun gatesBreadcrumbsAndLogPropertiesByTheConfiguredComponentsUntilTheConfigChanges() {
        // With these two components, only fragment and tap breadcrumbs survive. An info log loses
        // its properties because "log_properties" is not listed, while a START event keeps them.
        val service = service(setOf("breadcrumbs_taps", "breadcrumbs_custom_views"), emptySet())

        assertEquals(listOf("fragment", "tap"), kept(service.gateSessionMessage(SessionMessage(Session(listOf("error")), breadcrumbs))))
        assertNull(service.gateEventMessage(event(EmbraceEvent.Type.INFO_LOG)).event.customProperties)
        assertEquals(properties, service.gateEventMessage(event(EmbraceEvent.Type.START)).event.customProperties)

        // After the change, "log_properties" lets info logs keep their properties, and
        // "breadcrumbs_views" keeps only view breadcrumbs.
        configListener!!.onConfigChange(Config(emptySet(), emptySet()), Config(setOf("log_properties", "breadcrumbs_views"), emptySet()))
        assertEquals(properties, service.gateEventMessage(event(EmbraceEvent.Type.INFO_LOG)).event.customProperties)
        assertEquals(listOf("view"), kept(service.gateSessionMessage(SessionMessage(Session(null), breadcrumbs))))
    }

    @Test
    fun emptySetsLeaveGatingOffUntilTheConfigListsSomething() {
        val service = service(emptySet(), emptySet())
        val message = SessionMessage(Session(null), breadcrumbs)
        val infoLog = event(EmbraceEvent.Type.INFO_LOG)

        // With both sets empty, gating is off and the very same message objects come back.
        assertSame(message, service.gateSessionMessage(message))
        assertSame(infoLog, service.gateEventMessage(infoLog))

        // Once any component is listed, gating starts: only tap breadcrumbs stay and info logs
        // lose their properties.
        configListener!!.onConfigChange(Config(emptySet(), emptySet()), Config(setOf("breadcrumbs_taps"), setOf("crashes")))
        assertEquals(listOf("tap"), kept(service.gateSessionMessage(message)))
        assertNull(service.gateEventMessage(infoLog).event.customProperties)
    }

    @Test
    fun errorLogsAndCrashesAreSentInFullOnlyWhenListed() {
        val service = service(emptySet(), setOf("errors", "crashes"))
        val withErrors = SessionMessage(Session(listOf("error")), breadcrumbs)
        val errorLog = event(EmbraceEvent.Type.ERROR_LOG)
        val crash = event(EmbraceEvent.Type.CRASH)

        // A session that has errors is returned untouched when "errors" is listed. A session with
        // an empty error list is still gated down to no breadcrumbs.
        assertSame(withErrors, service.gateSessionMessage(withErrors))
        assertEquals(emptyList<String>(), kept(service.gateSessionMessage(SessionMessage(Session(emptyList()), breadcrumbs))))
        assertSame(errorLog, service.gateEventMessage(errorLog))
        assertSame(crash, service.gateEventMessage(crash))
        assertNull(service.gateEventMessage(event(EmbraceEvent.Type.WARNING_LOG)).event.customProperties)

        val errorsOnly = service(emptySet(), setOf("errors"))
        // With only "errors" listed, a crash comes back as a new message that still keeps its
        // properties. With only "crashes" listed, an error log loses them.
        assertNotSame(crash, errorsOnly.gateEventMessage(crash))
        assertEquals(properties, errorsOnly.gateEventMessage(crash).event.customProperties)
        assertNull(service(emptySet(), setOf("crashes")).gateEventMessage(errorLog).event.customProperties)
    }
}
