package io.embrace.android.embracesdk

/**
 * Provides a way for the SDK to gate the fields that are collected or sent
 * to the back end servers based on user configurations.
 */
interface SessionGatingService {
    /**
     * Modifies a session to remove unintended or unexpected
     * data before it is sent to the backend servers.
     *
     * @param sessionMessage
     * @return the gated message
     */
    fun gateSessionMessage(sessionMessage: SessionMessage): SessionMessage

    /**
     * Modifies an event to remove unintended or unexpected
     * data before it is sent to the backend servers.
     *
     * @param eventMessage
     * @return the gated message
     */
    fun gateEventMessage(eventMessage: EventMessage): EventMessage
}
