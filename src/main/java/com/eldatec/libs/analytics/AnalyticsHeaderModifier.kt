package com.eldatec.libs.analytics

/**
 * Edits the header that [AnalyticsManager.createHeader] builds.
 */
interface AnalyticsHeaderModifier {

    fun editHeader(header: MutableMap<String, String>)
}
