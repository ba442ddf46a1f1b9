package com.eldatec.libs.remoteconfig.abtest

/**
 * Hears the outcome of each A/B test update.
 */
interface ABTestListener {

    fun onTestsHandled(success: Boolean)
}
