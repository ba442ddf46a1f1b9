package com.eldatec.libs.analytics

import com.localytics.android.TopazClient

/**
 * Gives Topaz the header of each session it opens, as the header modifiers build it.
 */
internal object StartSessionHeaderCreator : TopazClient.SessionHeaderCreator {

    override fun createHeader(): Map<String, String> = AnalyticsManager.getInstance().createHeader()
}
