/*
 * Collects the notification manager's settings through chained calls that each return the builder;
 * a later call replaces an earlier value. build passes them to the constructor and creates a
 * NotificationApi with the same debug flag, throwing IllegalStateException when
 * withAnalyticsManager or withRemoteConfig was never called.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.notifications.network.NotificationApi
import com.eldatec.libs.remoteconfig.RemoteConfig

/**
 * Builds the [NotificationManager]. The analytics manager and the remote config are required.
 */
class NotificationManagerBuilder(private val context: Context) {

    /**
     * Left null when never set, and passed on as null.
     */
    private var userId: String? = null
    private var optOuts: List<String>? = null
    private var analyticsManager: AnalyticsManager? = null
    private var remoteConfig: RemoteConfig? = null
    /**
     * A fresh config, so both notification switches are true until another config replaces it.
     */
    private var defaultConfig = NotificationConfig()
    private var debug = false
    /**
     * Classes rather than instances; a null class is passed on unchanged.
     */
    private var pushCustomizerClass: Class<out PushNotificationCustomizer?>? = null
    private var appVersionIdentifierClass: Class<out AppVersionIdentifier?>? = null

    fun withUserId(userId: String?) = apply { this.userId = userId }

    fun withOptOuts(optOuts: List<String>?) = apply { this.optOuts = optOuts }

    fun withAnalyticsManager(analyticsManager: AnalyticsManager) = apply { this.analyticsManager = analyticsManager }

    fun withRemoteConfig(remoteConfig: RemoteConfig) = apply { this.remoteConfig = remoteConfig }

    /**
     * The config used until the remote config brings one.
     */
    fun withDefaultConfig(defaultConfig: NotificationConfig) = apply { this.defaultConfig = defaultConfig }

    /**
     * Also points the push registration at the staging server.
     */
    fun withDebug(debug: Boolean) = apply { this.debug = debug }

    fun withPushNotificationCustomizer(customizerClass: Class<out PushNotificationCustomizer?>?) =
        apply { this.pushCustomizerClass = customizerClass }

    fun withAppVersionIdentifier(identifierClass: Class<out AppVersionIdentifier?>?) =
        apply { this.appVersionIdentifierClass = identifierClass }

    /**
     * Each call builds a new manager and a new NotificationApi, so repeated calls don't share one.
     */
    fun build(): NotificationManager = NotificationManager(
        context,
        userId,
        optOuts,
        checkNotNull(analyticsManager) { "An AnalyticsManager is required" },
        checkNotNull(remoteConfig) { "A RemoteConfig is required" },
        defaultConfig,
        debug,
        pushCustomizerClass,
        appVersionIdentifierClass,
        NotificationApi(debug))
}
