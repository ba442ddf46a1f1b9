/*
 * Forwards each provider call directly to TopazClient, with no consent check. The first
 * startSession initializes the client with the constructor flags and installs
 * StartSessionHeaderCreator. Later calls only reopen a session, and endSession closes it. Event
 * overloads map one-to-one onto tagEvent and keep dimensions and value.
 */
package com.eldatec.libs.analytics

import android.app.Activity

import com.localytics.android.SupportedPlatforms
import com.localytics.android.TopazClient

internal class TopazAnalytics(
    private val singleActivity: Boolean,
    internal val platform: SupportedPlatforms,
    private val runningOnDebugMode: Boolean) : AnalyticsProvider {

    override fun startSession(activity: Activity) {

        // The first call runs init instead of open; open runs only once the client reports itself
        // initialized.
        if (TopazClient.isInitialized()) {

            TopazClient.open()

        } else {

            TopazClient.init(activity, singleActivity, platform, runningOnDebugMode)
            // The header creator is installed only on the init path, right after init.
            TopazClient.setSessionHeaderCreator(StartSessionHeaderCreator)
        }
    }

    override fun endSession(activity: Activity) {
        TopazClient.close()
    }

    override fun sendEvent(eventName: String) {
        TopazClient.tagEvent(eventName)
    }

    override fun sendEvent(eventName: String, params: Map<String, String>) {
        TopazClient.tagEvent(eventName, params)
    }

    override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>) {
        TopazClient.tagEvent(eventName, params, dimensions)
    }

    override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long) {
        TopazClient.tagEvent(eventName, params, dimensions, value)
    }

    override fun setValueForIdentifier(key: String, value: String) {
        TopazClient.setValueForIdentifier(key, value)
    }

    override fun trackScreen(screenName: String) {
        TopazClient.tagScreen(screenName)
    }
}
