/*
 * Stand-in for the Topaz client's install facts (see TopazClient.kt). They are kept in
 * SharedPreferences. There is no advertising id, since ad services are not rebuilt here.
 */
package com.localytics.android

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

object TopazInfoRetriever {

    private const val PREFS = "Topaz"
    private const val FIRST_INSTALL_ID = "first_install_id"
    private const val ACTIVATION_DATE = "activation_date"
    private const val LAST_ACCESS_DATE = "last_access_date"
    private const val FIRST_INSTALL = "first_install"
    private const val FIRST_RUN = "first_run"

    @JvmStatic
    fun getAdvertisingId(): String? = null

    @JvmStatic
    fun getLastAccessDate(context: Context): String = install(context).getString(LAST_ACCESS_DATE, "")!!

    @JvmStatic
    fun getActivationDate(context: Context): String = install(context).getString(ACTIVATION_DATE, "")!!

    @JvmStatic
    fun getFirstInstallId(context: Context): String = install(context).getString(FIRST_INSTALL_ID, "")!!

    @JvmStatic
    fun isFirstInstall(context: Context): Boolean = install(context).getBoolean(FIRST_INSTALL, true)

    /**
     * True until a second session opens.
     */
    @JvmStatic
    fun isFirstRun(context: Context): Boolean = install(context).getBoolean(FIRST_RUN, true)

    internal fun getInfo(context: Context, name: String): String? = when (name) {
        "ADVERTISING_ID" -> getAdvertisingId()
        "LAST_ACCESS_DATE" -> getLastAccessDate(context)
        "ACTIVATION_DATE" -> getActivationDate(context)
        "FIRST_INSTALL_ID" -> getFirstInstallId(context)
        "IS_FIRST_INSTALL" -> isFirstInstall(context).toString()
        else -> null
    }

    internal fun recordSessionOpen(context: Context) {
        val prefs = install(context)
        prefs.edit()
            .putBoolean(FIRST_RUN, !prefs.contains(LAST_ACCESS_DATE))
            .putString(LAST_ACCESS_DATE, now())
            .commit()
    }

    /**
     * Makes the install record on first use: a new first install id and the activation date.
     */
    @Synchronized
    private fun install(context: Context): SharedPreferences {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!prefs.contains(FIRST_INSTALL_ID)) {
            prefs.edit()
                .putString(FIRST_INSTALL_ID, UUID.randomUUID().toString())
                .putString(ACTIVATION_DATE, now())
                .putBoolean(FIRST_INSTALL, true)
                .putBoolean(FIRST_RUN, true)
                .commit()
        }
        return prefs
    }

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(Date())
}
