package com.eldatec.libs.analytics

/**
 * The facts [AnalyticsManager.getInfo] answers. IS_FRESH_INSTALL is answered locally, the rest by
 * Topaz under these names.
 */
enum class AnalyticsInfo {
    ADVERTISING_ID,
    LAST_ACCESS_DATE,
    ACTIVATION_DATE,
    FIRST_INSTALL_ID,
    IS_FIRST_INSTALL,
    IS_FRESH_INSTALL
}
