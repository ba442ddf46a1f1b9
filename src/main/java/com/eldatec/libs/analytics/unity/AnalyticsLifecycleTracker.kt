package com.eldatec.libs.analytics.unity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.eldatec.libs.core.Logger

/**
 * An [Application.ActivityLifecycleCallbacks] class to automatically start and end analytics sessions
 */
class AnalyticsLifecycleTracker : Application.ActivityLifecycleCallbacks {

    /**
     * Both onActivityStarted and onActivityResumed try to start a session, so this flag keeps a
     * session from starting twice. Only onActivityStopped of the last started activity clears it.
     */
    internal var sessionAlreadyStarted = false

    /**
     * The activities started and not yet stopped. The next activity starts before the one it
     * replaces stops, so the session ends only when none is left.
     */
    private val startedActivities = mutableSetOf<Activity>()

    override fun onActivityStarted(activity: Activity) {
        Logger.log(this, "`onActivityStarted()` called")
        startAnalyticsSession(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        Logger.log(this, "`onActivityResumed()` called")
        startAnalyticsSession(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        Logger.log(this, "`onActivityStopped()` called")
        startedActivities.remove(activity)
        if (startedActivities.isNotEmpty()) return
        AnalyticsWrapper.instance?.endSession(activity)
        sessionAlreadyStarted = false
    }

    override fun onActivityDestroyed(activity: Activity) {
        Logger.log(this, "`onActivityDestroyed()` called")
        // An activity that finishes while another one is started leaves the tracker registered.
        // Otherwise no further callbacks reach this tracker for any activity of the application.
        if (startedActivities.isNotEmpty()) return
        activity.application.unregisterActivityLifecycleCallbacks(this)
    }

    /**
     * Starts Analytics session
     *
     * @return `true` if was started now, `false` if was started before or no analytics instance exists
     */
    fun startAnalyticsSession(activity: Activity): Boolean {
        var started = false
        startedActivities.add(activity)
        // When no analytics instance exists, the flag stays false, so the next start or resume
        // callback tries again.
        if (sessionAlreadyStarted) return started
        AnalyticsWrapper.instance?.let {
            it.startSession(activity)
            sessionAlreadyStarted = true
            started = true
        }
        return started
    }

    // IGNORED CALLBACKS

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
    override fun onActivityPaused(activity: Activity) { }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }
}
