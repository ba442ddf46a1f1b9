/*
 * Sends analytics to Flurry while respecting GDPR consent. startSession waits for consent to
 * resolve, then initializes the agent once and opens a session. That step and every event call go
 * through tryAction. tryAction runs its action only for Granted or NotApplicable consent;
 * otherwise, and on any exception, it just logs. Overloads that take dimensions or a value drop
 * them and forward only the name and params.
 */
package com.eldatec.libs.analytics

import android.app.Activity

import com.flurry.android.FlurryAgent
import com.eldatec.libs.core.Logger
import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.gdpr.GDPRHelper.ConsentStatus
import com.eldatec.libs.gdpr.OnConsentResolvedCallback

internal class FlurryAnalytics(
        private val apiKey: String,
        private val gdprHelper: GDPRHelper) : AnalyticsProvider {

    /**
     * Set under init's lock, so the Flurry builder runs at most once per instance.
     */
    private var isInitialized = false

    @Synchronized
    fun init(activity: Activity) {
        if (!isInitialized) {

            FlurryAgent.Builder()
                .withLogEnabled(AnalyticsManager.getInstance().isDebug)
                .withCaptureUncaughtExceptions(false)
                .build(activity, apiKey)

            isInitialized = true
        }
    }

    override fun startSession(activity: Activity) {

        // The session start is deferred until consent resolves, and tryAction still checks
        // consent, so a refusal starts nothing.
        gdprHelper.addOnConsentResolvedCallback(object : OnConsentResolvedCallback() {

            override fun onConsentResolved(consentStatus: ConsentStatus) {
                tryAction {

                    // init must come before onStartSession; later sessions reuse the first
                    // initialization.
                    init(activity)
                    FlurryAgent.onStartSession(activity)
                }
            }
        })
    }

    override fun endSession(activity: Activity) {

        tryAction {

            FlurryAgent.onEndSession(activity)
        }
    }

    override fun sendEvent(eventName: String) {

        tryAction {

            FlurryAgent.logEvent(eventName)
        }
    }

    override fun sendEvent(eventName: String, params: Map<String, String>) {

        tryAction {

            FlurryAgent.logEvent(eventName, params)
        }
    }

    override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>) {

        // Dimensions are ignored; only the name and params reach Flurry.
        sendEvent(eventName, params)
    }

    override fun sendEvent(eventName: String, params: Map<String, String>, dimensions: List<String>, value: Long) {

        sendEvent(eventName, params)
    }

    override fun trackScreen(screenName: String) {

        // Screens are logged as plain events named after the screen.
        sendEvent(screenName)
    }

    override fun setValueForIdentifier(key: String, value: String) {
    }

    /**
     * Runs the action only when the GDPR consent allows analytics.
     */
    fun tryAction(action: () -> Unit) {

        try {

            // Consent is read on every call rather than cached.
            when (gdprHelper.currentConsent) {

                ConsentStatus.Granted, ConsentStatus.NotApplicable -> action()

                else -> Logger.warn(this, "analytics blocked by gdpr, current consent = " + gdprHelper.currentConsent)
            }
        } catch (e: Exception) {

            // Errors from the consent lookup or the SDK are logged here and never reach callers.
            Logger.warn(this, e)
        }
    }
}
