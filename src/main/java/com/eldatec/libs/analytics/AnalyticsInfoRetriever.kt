/*
 * Exposes Topaz install and usage information as static, Java-callable functions, each forwarding
 * directly to TopazInfoRetriever.
 */
package com.eldatec.libs.analytics

import android.content.Context
import com.localytics.android.TopazInfoRetriever

object AnalyticsInfoRetriever {

    /**
     * Unlike the other functions, this one does not pass the context on, so the id comes from
     * TopazInfoRetriever alone and may be null.
     */
    @JvmStatic
    fun getAdvertisingId(context: Context): String? = TopazInfoRetriever.getAdvertisingId()

    @JvmStatic
    fun getLastAccessDate(context: Context): String = TopazInfoRetriever.getLastAccessDate(context)

    @JvmStatic
    fun getActivationDate(context: Context): String = TopazInfoRetriever.getActivationDate(context)

    @JvmStatic
    fun getFirstInstallId(context: Context): String = TopazInfoRetriever.getFirstInstallId(context)

    @JvmStatic
    fun isFirstInstall(context: Context): Boolean = TopazInfoRetriever.isFirstInstall(context)

    @JvmStatic
    fun isFirstRun(context: Context): Boolean = TopazInfoRetriever.isFirstRun(context)
}
