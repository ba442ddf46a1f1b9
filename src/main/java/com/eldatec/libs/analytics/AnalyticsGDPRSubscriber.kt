/*
 * Registers one consent callback per subscribe call; once consent is resolved, its status name
 * goes to the manager's addHeaderModifier under gdpr_consent.
 */
package com.eldatec.libs.analytics

import com.eldatec.libs.gdpr.GDPRHelper
import com.eldatec.libs.gdpr.OnConsentResolvedCallback

/**
 * Records the user's GDPR consent on every provider once it is resolved.
 */
internal object AnalyticsGDPRSubscriber {

    const val CONSENT_KEY = "gdpr_consent"

    fun subscribe(analyticsManager: AnalyticsManager, gdprHelper: GDPRHelper) {
        gdprHelper.addOnConsentResolvedCallback(object : OnConsentResolvedCallback() {
            override fun onConsentResolved(consentStatus: GDPRHelper.ConsentStatus) {
                // Runs inside subscribe when consent was already stored.
                analyticsManager.addHeaderModifier(CONSENT_KEY, consentStatus.name)
            }
        })
    }
}
