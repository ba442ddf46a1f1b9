package com.eldatec.libs.notifications.network

/**
 * The body that registers a device's push token for a user.
 */
data class NotificationToken(
    val token: String?,
    val versionCode: Long,
    val userId: String?,
    val optOuts: List<String>,
    val language: String,
    val countryCode: String,
    val timezone: String,
    val firstInstallId: String,
    val adid: String
)
