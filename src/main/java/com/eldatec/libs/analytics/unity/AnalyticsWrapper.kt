package com.eldatec.libs.analytics.unity

import android.app.Activity
import com.eldatec.libs.analytics.AnalyticsManager

/**
 * The bridge a Unity app calls. Its [AnalyticsLifecycleTracker] opens the session for the activity
 * given to [init], then opens and closes the sessions as the app's activities start and stop.
 */
class AnalyticsWrapper private constructor(private val analyticsManager: AnalyticsManager) {

    fun startSession(activity: Activity) {
        analyticsManager.startSession(activity)
    }

    fun endSession(activity: Activity) {
        analyticsManager.endSession(activity)
    }

    companion object {

        @JvmStatic
        var instance: AnalyticsWrapper? = null
            private set

        @JvmStatic
        fun init(activity: Activity, analyticsManager: AnalyticsManager) {
            instance = AnalyticsWrapper(analyticsManager)
            val tracker = AnalyticsLifecycleTracker()
            activity.application.registerActivityLifecycleCallbacks(tracker)
            // A Unity app calls this from an activity that is already started and resumed.
            tracker.startAnalyticsSession(activity)
        }
    }
}
