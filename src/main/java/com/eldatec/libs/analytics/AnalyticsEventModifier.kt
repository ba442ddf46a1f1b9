package com.eldatec.libs.analytics

/**
 * Edits the params of every event before it reaches the providers.
 */
interface AnalyticsEventModifier {

    fun editParameters(eventName: String, params: MutableMap<String, String>)
}
