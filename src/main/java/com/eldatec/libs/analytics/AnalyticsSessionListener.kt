/*
 * Callbacks for the start and the end of an analytics session.
 */
package com.eldatec.libs.analytics

interface AnalyticsSessionListener {

    fun onSessionStarted()

    fun onSessionEnded()
}
