package com.eldatec.libs.notifications

import android.content.Context
import android.os.Bundle

/**
 * Implemented by the app to edit each push notification before it is displayed. The state creates
 * it by class name, so it needs a no-argument constructor.
 */
interface PushNotificationCustomizer {

    /**
     * @param data every entry of the push message's data, as strings
     */
    fun customize(context: Context, info: NotificationInfo, data: Bundle)
}
