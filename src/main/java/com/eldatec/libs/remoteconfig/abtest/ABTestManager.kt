package com.eldatec.libs.remoteconfig.abtest

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.remoteconfig.RemoteConfig
import com.google.gson.Gson

/**
 * Reads the A/B tests from the remote config, stores their assignments and sends their
 * attribution, through an [ABTestUpdateListener].
 */
class ABTestManager(
    context: Context,
    analyticsManager: AnalyticsManager,
    abTestListener: ABTestListener,
    private val remoteConfig: RemoteConfig
) {

    /**
     * The state this manager shares with its update listener.
     */
    class SharedState(val testState: ABTestState) {
        @Volatile
        var isRetryModeEnabled = false
    }

    private val sharedState = SharedState(ABTestState.load(context))

    init {
        if (!remoteConfig.hasDefaultValue("TFGABTests")) {
            remoteConfig.defineDefaultValue("TFGABTests", ABTestConfig())
        }
        remoteConfig.registerListener(
            ABTestUpdateListener(context, analyticsManager, abTestListener, remoteConfig, sharedState))
    }

    /**
     * Fetches the tests. A failing fetch is retried before the listener hears false.
     */
    fun updateTests() {
        sharedState.isRetryModeEnabled = true
        remoteConfig.forceUpdate()
    }

    companion object {
        @JvmField
        val GSON = Gson()
    }
}
