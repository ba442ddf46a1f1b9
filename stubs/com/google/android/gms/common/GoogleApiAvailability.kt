/*
 * Stand-in for Play services' availability check. Play services only works on a device that has
 * it, so this only asks whether its package is installed.
 */
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {

    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo(PLAY_SERVICES_PACKAGE, 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    companion object {
        private const val PLAY_SERVICES_PACKAGE = "com.google.android.gms"
        private val INSTANCE = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = INSTANCE
    }
}
