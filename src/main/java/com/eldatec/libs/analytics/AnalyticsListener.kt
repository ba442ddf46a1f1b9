package com.eldatec.libs.analytics

interface AnalyticsListener {

    fun onSessionStarted()

    fun onSessionEnded()

    /**
     * @param unique true when the event was posted to be sent only once
     */
    fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean)
}
