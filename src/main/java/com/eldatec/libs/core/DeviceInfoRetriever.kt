package com.eldatec.libs.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.util.Locale
import java.util.TimeZone

/**
 * Facts about the app and the device that the libraries send to their servers.
 */
object DeviceInfoRetriever {

    /**
     * 0 without a context or when the package can't be read.
     */
    fun getAppVersionCode(context: Context?): Long {
        if (context == null) return 0
        return try {
            PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.warn(this, e)
            0
        }
    }

    fun getAppVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.warn(this, e)
            ""
        }
    }

    fun getRegionCode(): String = Locale.getDefault().country

    fun getLanguageCode(): String = Locale.getDefault().language

    fun getRegionTimezone(): String = TimeZone.getDefault().id

    fun getDeviceModel(): String = Build.MODEL
}
