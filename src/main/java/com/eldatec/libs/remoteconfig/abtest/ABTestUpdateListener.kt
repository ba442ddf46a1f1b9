/*
 * Reacts to the outcome of each remote config update for A/B tests and reports it to the
 * ABTestListener. After a successful update it reads the TFGABTests data, hands it to the shared
 * test state and saves that state. It then sends one ABTestAttribution analytics event per
 * trackable test. Sent events are recorded in private SharedPreferences, keyed by the event name
 * plus its JSON parameters, so each name, version and group combination is sent at most once
 * across runs. Failures are retried only while the shared retry-mode flag is on, and this class
 * clears that flag on success or when retries run out.
 */
package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import android.content.SharedPreferences

import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.remoteconfig.RemoteConfig
import com.eldatec.libs.remoteconfig.UpdateListener

class ABTestUpdateListener(
    private val context: Context,
    private val analyticsManager: AnalyticsManager,
    private val abTestListener: ABTestListener,
    private val remoteConfig: RemoteConfig,
    private val managerSharedState: ABTestManager.SharedState
) :
    UpdateListener {
    private val sharedPrefs: SharedPreferences =
        context.getSharedPreferences(TAG, Context.MODE_PRIVATE)

    /**
     * Counts down across failures in retry mode: with 3, the first two failures call forceUpdate
     * and the third reports onTestsHandled(false). It starts again at 3 when retry mode ends.
     */
    private var retryCount: Int = MAX_RETRY_COUNT

    override fun onUpdateStarted() {}

    /**
     * Success ends retry mode and resets the counter first, so a later failure is ignored unless
     * retry mode is switched on again.
     */
    override fun onUpdateFinished() {
        managerSharedState.isRetryModeEnabled = false
        retryCount = MAX_RETRY_COUNT

        var config: ABTestConfig? = null
        // The data is read only when a default exists for this key; otherwise config stays null
        // and the else branch still reports success.
        if (remoteConfig.hasDefaultValue("TFGABTests")) {
            config = remoteConfig.getData("TFGABTests") as ABTestConfig?
        }

        if (config != null && config.hasTests()) {
            // Handle final config.  In practice this is saving A/B tests assignments cached and then preparing and sending analytics events for them.
            managerSharedState.testState.handleFinalConfig(config)

            // Saving comes after handleFinalConfig, so what is saved is the state after this
            // config was applied.
            ABTestState.save(context, managerSharedState.testState)

            // Send serialized events for tests
            val tests =
                config.tests.filter { test -> test.isTrackable }
            for (test in tests) {
                val eventParams: MutableMap<String, String> = HashMap()
                eventParams["name"] = test.name
                eventParams["version"] = test.version.toString()
                eventParams["group"] = test.group
                // Example: once test "x" with version 2 and group "b" has been sent, it stays
                // marked; the same test moved to group "c" forms a new key and is sent again.
                if (!eventAlreadySent("ABTestAttribution", eventParams)) {
                    analyticsManager.sendEvent("ABTestAttribution", eventParams)
                    recordEventSent(
                        "ABTestAttribution", eventParams
                    )
                }
            }
            abTestListener.onTestsHandled(true)
        } else {
            // No tests to handle.
            Logger.log(this, "No tests to handle")
            abTestListener.onTestsHandled(true)
        }
    }

    override fun onUpdateFailed() {
        // Outside retry mode a failure is ignored, with no retry and no callback.
        if (managerSharedState.isRetryModeEnabled) {
            retryCount--
            if (retryCount <= 0) {
                managerSharedState.isRetryModeEnabled = false
                retryCount = MAX_RETRY_COUNT
                abTestListener.onTestsHandled(false)
            } else {
                remoteConfig.forceUpdate()
            }
        }
    }

    override fun onUpdateUnnecessary() {
        abTestListener.onTestsHandled(true)
    }

    private fun getSerializedEvent(name: String, params: Map<String, String>): String {
        return name + ABTestManager.GSON.toJson(params)
    }

    private fun recordEventSent(name: String, params: Map<String, String>) {
        val serializedEvent = getSerializedEvent(name, params)
        val editor = sharedPrefs.edit()
        editor.putBoolean(serializedEvent, true)
        editor.apply()
    }

    private fun eventAlreadySent(name: String, params: Map<String, String>): Boolean {
        val serializedEvent = getSerializedEvent(name, params)
        return sharedPrefs.getBoolean(serializedEvent, false)
    }

    companion object {
        private const val TAG = "com.eldatec.libs.abtest.ABTestManager.ABTestUpdateListener"

        // Maximum number of retries for getting config from remote.
        private const val MAX_RETRY_COUNT = 3
    }
}
