package com.eldatec.libs.analytics

import android.app.Activity

/**
 * Common contract for analytics backends. Implementations may drop what they can't use.
 * FlurryAnalytics ignores dimensions and value, logs trackScreen as a plain event named after the
 * screen, and does nothing on setValueForIdentifier. Callers should not rely on every argument
 * reaching every backend, nor on sessions starting synchronously.
 */
internal interface AnalyticsProvider {

    /**
     * Start a new Session.
     */
    fun startSession(activity: Activity)

    /**
     * Close the currently active session.
     */
    fun endSession(activity: Activity)

    /**
     * Register an event with only a name.
     *
     * @param eventName The name of the event to be registered.
     */
    fun sendEvent(eventName: String)

    /**
     * Register an event with a name and optional list of parameters.
     *
     * @param eventName The name of the event to be registered.
     * @param params Additional map of field/values to capture along with this event.
     */
    fun sendEvent(eventName: String, params: Map<String, String>)

    /**
     * Register an event with a name, optional list of parameters and some dimensions to send to analytics.
     *
     * @param eventName The name of the event to be registered.
     * @param params Additional map of field/values to capture along with this event.
     * @param dimensions Additional list of dimensions to tag along with this event.
     */
    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>)

    /**
     * Register an event with a name, optional list of parameters, some dimensions to send to analytics and a numeric value.
     *
     * @param eventName The name of the event to be registered.
     * @param params Additional map of field/values to capture along with this event.
     * @param dimensions Additional list of dimensions to tag along with this event.
     * @param value Numeric value to tag along with this event.
     */
    fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long)

    /**
     * Set a value for a given identifier
     */
    fun setValueForIdentifier(key: String, value: String)

    /**
     * Register a new tracked screen.
     *
     * @param screenName The name the screen you wish to track. This will be used for reporting.
     */
    fun trackScreen(screenName: String)
}
