package com.eldatec.libs.gdpr

import android.content.Context

/**
 * Keeps the user's GDPR consent in SharedPreferences and tells the waiting callbacks once it is
 * resolved.
 */
class GDPRHelper(context: Context) {

    enum class ConsentStatus {
        Unknown,
        Granted,
        Denied,
        NotApplicable
    }

    private val sharedPrefs = context.getSharedPreferences(SHARED_PREFERENCE_TAG, Context.MODE_PRIVATE)
    private val pendingCallbacks = mutableListOf<OnConsentResolvedCallback>()

    val currentConsent: ConsentStatus
        get() = ConsentStatus.valueOf(sharedPrefs.getString(PREF_CONSENT, null) ?: ConsentStatus.Unknown.name)

    /**
     * Records the user's answer. Any answer but Unknown resolves the consent and runs each waiting
     * callback once.
     */
    fun setConsent(consentStatus: ConsentStatus) {
        sharedPrefs.edit().putString(PREF_CONSENT, consentStatus.name).apply()
        if (consentStatus == ConsentStatus.Unknown) return

        val callbacks = synchronized(pendingCallbacks) {
            pendingCallbacks.toList().also { pendingCallbacks.clear() }
        }
        for (callback in callbacks) {
            callback.onConsentResolved(consentStatus)
        }
    }

    /**
     * Runs the callback at once when the consent is already resolved, else when it gets resolved.
     */
    fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback) {
        val consent = currentConsent
        if (consent != ConsentStatus.Unknown) {
            callback.onConsentResolved(consent)
            return
        }
        synchronized(pendingCallbacks) {
            pendingCallbacks.add(callback)
        }
    }

    companion object {
        private const val SHARED_PREFERENCE_TAG = "GDPR"
        private const val PREF_CONSENT = "consent"
    }
}
