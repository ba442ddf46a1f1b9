/*
 * Strips configured parts from session and event messages before they are sent. The active
 * gatingConfig starts from the local session settings and is replaced whenever the remote config
 * changes. Each shouldAdd or shouldSend check looks up one fixed string in either the components
 * set or the fullSessionEvents set, and a null set counts as false. Session messages keep only the
 * allowed breadcrumb kinds unless an error log triggers full sending. Event messages keep or drop
 * the custom properties of log events, and error logs and crashes can bypass gating entirely.
 */
package io.embrace.android.embracesdk

import io.embrace.android.embracesdk.config.SessionGatingConfig
import io.embrace.android.embracesdk.logging.InternalEmbraceLogger

/**
 * Gates individual data being captured in a session element or the entire session itself
 * based on whether it should be processed or not.
 * @property logger The logger instance
 * @property localConfig The local Embrace configs
 * @param remoteConfig The remote Embrace configs
 */
@Suppress("unused")
class EmbraceSessionGatingService(val logger: InternalEmbraceLogger, val localConfig: LocalConfig, remoteConfig: ConfigService) :
    SessionGatingService, ConfigListener {

    companion object {
        const val BREADCRUMBS_TAPS = "breadcrumbs_taps"
        const val BREADCRUMBS_VIEWS = "breadcrumbs_views"
        const val BREADCRUMBS_CUSTOM_VIEWS = "breadcrumbs_custom_views"
        const val BREADCRUMBS_WEB_VIEWS = "breadcrumbs_web_views"
        const val BREADCRUMBS_CUSTOM = "breadcrumbs_custom"
        const val LOG_PROPERTIES = "log_properties"
        const val FULL_SESSION_CRASHES = "crashes"
        const val FULL_SESSION_ERROR_LOGS = "errors"
    }

    /**
     * It is declared above the init block, so it is already built from the local settings before
     * this object registers with the remote config service.
     */
    var gatingConfig = buildSessionGatingConfig(
        localConfig.configurations.sessionConfig.sessionComponents,
        localConfig.configurations.sessionConfig.fullSessionEvents
    )
        private set

    init {
        // Set up a listener for Remote Config
        remoteConfig.addListener(this)
    }

    private fun updateGatingConfig(impactedComponents: Set<String>, fullSessionComponents: Set<String>): SessionGatingConfig =
        buildSessionGatingConfig(impactedComponents, fullSessionComponents)

    private fun buildSessionGatingConfig(impactedComponents: Set<String>, fullSessionComponents: Set<String>) =
        SessionGatingConfig(impactedComponents, fullSessionComponents)

    /**
     * The previous config is not consulted; the new remote sets replace the current gating sets
     * wholesale.
     */
    override fun onConfigChange(previousConfig: Config, newConfig: Config) {
        gatingConfig = updateGatingConfig(newConfig.sessionComponents, newConfig.fullSessionComponents)
    }

    override fun gateSessionMessage(sessionMessage: SessionMessage): SessionMessage {
        if (!gatingConfig.isGatingFeatureEnabled()) {
            return sessionMessage
        }
        logger.logDebug("Session gating feature enabled. Attempting to sanitize the session message")
        // Should send the complete message if there are error logs in the session message
        val session = sessionMessage.session

        // Example: a session with one error log id and "errors" in fullSessionEvents is returned
        // unchanged; a session with no error logs has its breadcrumbs filtered even when "errors"
        // is listed.
        if (!session.errorLogIds.isNullOrEmpty() && shouldSendFullForErrorLog()) {
            // Return unmodified message since we have an error log and it should be sent fully
            return sessionMessage
        }

        // Only the breadcrumbs are set on the builder created from the original message.
        val messageBuilder = SessionMessage.newBuilder(sessionMessage)
        messageBuilder.withBreadcrumbs(sanitizeBreadcrumbsFromMessage(sessionMessage.breadcrumbs))
        return messageBuilder.build()
    }

    override fun gateEventMessage(eventMessage: EventMessage): EventMessage {
        if (!gatingConfig.isGatingFeatureEnabled()) {
            return eventMessage
        }
        logger.logDebug("Session gating feature enabled. Attempting to sanitize the event message")
        // An error log or crash event is sent unmodified if full sending is enabled for its kind
        if (eventMessage.event.type == EmbraceEvent.Type.ERROR_LOG && shouldSendFullForErrorLog() ||
            eventMessage.event.type == EmbraceEvent.Type.CRASH && shouldSendFullForCrash()) {
            return eventMessage
        }
        // A non-log event, such as a crash without full sending, goes through a builder copy with
        // no field changed here.
        var mutatedEvent = Event.newBuilder(eventMessage.event)
        // Warning and info logs, and error logs without full sending, lose their custom properties
        // unless "log_properties" is listed.
        if (isLogEvent(eventMessage.event)){
            mutatedEvent = sanitizeLogPropertiesFromEvent(Event.newBuilder(eventMessage.event))
        }
        val messageBuilder = EventMessage.newBuilder(eventMessage)
        messageBuilder.withEvent(mutatedEvent.build())
        return messageBuilder.build()
    }

    // Remove breadcrumbs if the customer has opted to remove it in their components.
    private fun sanitizeBreadcrumbsFromMessage(breadcrumbs: Breadcrumbs): Breadcrumbs {
        // It starts from an empty builder, so any breadcrumb kind whose component is missing is
        // left out; with a null components set, all five kinds are dropped.
        val mutatedBreadcrumbBuilder = Breadcrumbs.newBuilder()
        if (shouldAddCustomBreadcrumbs()) {
            mutatedBreadcrumbBuilder.withCustomBreadcrumbs(breadcrumbs.customBreadcrumbs)
        }
        if (shouldAddViewBreadcrumbs()) {
            mutatedBreadcrumbBuilder.withViewBreadcrumbs(breadcrumbs.viewBreadcrumbs)
        }
        // The "breadcrumbs_custom_views" component controls the fragment breadcrumbs.
        if (shouldAddCustomViewBreadcrumbs()) {
            mutatedBreadcrumbBuilder.withFragmentBreadcrumbs(breadcrumbs.fragmentBreadcrumbs)
        }
        if (shouldAddTapBreadcrumbs()) {
            mutatedBreadcrumbBuilder.withTapBreadcrumbs(breadcrumbs.tapBreadcrumbs)
        }
        if (shouldAddWebViewBreadcrumbs()) {
            mutatedBreadcrumbBuilder.withWebViewBreadcrumbs(breadcrumbs.webViewBreadcrumbs)
        }
        return mutatedBreadcrumbBuilder.build()
    }

    private fun sanitizeLogPropertiesFromEvent(event: Event.Builder): Event.Builder {
        if (!shouldSendLogProperties()) {
            // Passing null clears the custom properties on the builder.
            event.withCustomProperties(null)
        }
        return event
    }

    /**
     * Crashes and every other non-log type return false here.
     */
    private fun isLogEvent(event: Event) =
        event.type == EmbraceEvent.Type.ERROR_LOG ||
        event.type == EmbraceEvent.Type.WARNING_LOG ||
        event.type == EmbraceEvent.Type.INFO_LOG

    fun shouldAddTapBreadcrumbs() = gatingConfig.components?.contains(BREADCRUMBS_TAPS) ?: false

    fun shouldAddViewBreadcrumbs() = gatingConfig.components?.contains(BREADCRUMBS_VIEWS) ?: false

    fun shouldAddCustomViewBreadcrumbs() = gatingConfig.components?.contains(BREADCRUMBS_CUSTOM_VIEWS) ?: false

    fun shouldAddWebViewBreadcrumbs() = gatingConfig.components?.contains(BREADCRUMBS_WEB_VIEWS) ?: false

    fun shouldAddCustomBreadcrumbs() = gatingConfig.components?.contains(BREADCRUMBS_CUSTOM) ?: false

    fun shouldSendLogProperties() = gatingConfig.components?.contains(LOG_PROPERTIES) ?: false

    /**
     * The full-session checks read fullSessionEvents, not components, so listing "crashes" as a
     * component has no effect here.
     */
    fun shouldSendFullForCrash() = gatingConfig.fullSessionEvents?.contains(FULL_SESSION_CRASHES) ?: false

    fun shouldSendFullForErrorLog() = gatingConfig.fullSessionEvents?.contains(FULL_SESSION_ERROR_LOGS) ?: false
}
