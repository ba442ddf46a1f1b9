package com.eldatec.libs.gdpr

/**
 * Runs once the user's GDPR consent is known.
 */
abstract class OnConsentResolvedCallback {

    abstract fun onConsentResolved(consentStatus: GDPRHelper.ConsentStatus)
}
