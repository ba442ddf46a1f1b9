/*
 * Handles three notification broadcasts (display, open and dismiss), each carrying a
 * NotificationInfo that is rebuilt from the intent. Every handler follows the same sequence: load
 * the persisted notification state, queue an event in it, then save it. runBlocking keeps
 * onReceive from returning until that save is done. After saving, display checks the app version
 * and icon resources and hands valid notifications to NotificationDisplayService. Open resolves
 * and starts a target activity, while dismiss only records the event.
 */
package com.eldatec.libs.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.text.TextUtils

import com.eldatec.libs.core.Logger

import kotlinx.coroutines.runBlocking

class NotificationBroadcastReceiver : BroadcastReceiver() {

    /**
     * Intents that NotificationInfo.fromIntent cannot turn into info are dropped with a warning
     * before the action is checked; valid info with an unknown action is only logged.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val notificationInfo = NotificationInfo.fromIntent(intent, context)
        if (notificationInfo != null) {
            when (intent.action) {
                DISPLAY_ACTION -> display(context, notificationInfo, intent)
                DISMISS_ACTION -> dismiss(context, notificationInfo)
                OPEN_ACTION -> open(context, notificationInfo)
                else -> Logger.warn(this, "Unknown action: %s", intent.action)
            }
        } else {
            Logger.warn(this, "Null Notification info")
        }
    }

    /**
     * runBlocking holds the receiving thread until the state load and save have finished.
     */
    private fun display(context: Context, info: NotificationInfo, broadcastIntent: Intent) = runBlocking {
        Logger.log(this, "Notification displayed: %s", info)
        val state = NotificationStatePersistence.load(context)
        // Validity is computed before the schedule is removed, but the display event is queued and
        // saved either way, so an invalid notification is still recorded and simply never shown.
        val validNotification = validateNotification(state, context, info)
        state.removeSchedule(info).addPendingEvent(NotificationEvent.forDisplayEvent(info))
        NotificationStatePersistence.save(context, state)
        if (validNotification) {
            val intent = Intent(context, NotificationDisplayService::class.java)
            // The service receives the broadcast's own TAG extra string, not a new serialisation
            // of info.
            intent.putExtra(NotificationInfo.TAG,
                    broadcastIntent.getStringExtra(NotificationInfo.TAG))
            NotificationDisplayService.enqueueWork(context, intent)
        }
    }

    /**
     * If the state holds a non-empty app version, a notification with a different appVersion is
     * rejected; a null or empty stored version skips that check. Both resource checks must then
     * pass.
     */
    private fun validateNotification(state: NotificationState, context: Context, notificationInfo: NotificationInfo): Boolean {
        val appVersionVerification = state.appVersionIdentifier?.appVersion
        if (!appVersionVerification.isNullOrEmpty() && appVersionVerification != notificationInfo.appVersion) {
            return false
        } else {
            val resources = context.resources
            return validateCustomNotification(resources, notificationInfo.customNotification) &&
                    validateBasicNotification(resources, notificationInfo)
        }
    }

    private fun validateCustomNotification(resources: Resources, customNotification: CustomNotification?): Boolean {
        // Every IMAGE_VIEW_RESOURCE property is checked, with no early exit, and one failing
        // property makes the result false; other property types are ignored.
        var isValid = true
        if (customNotification == null) {
            return true // Custom notification not found, so no resources to validate.
        }
        for (property in customNotification.properties) {
            val type = property.type
            if (type == PropertyType.IMAGE_VIEW_RESOURCE) {
                try {
                    // The data is expected as a Double, so 12.0 becomes resource id 12; any other
                    // type throws ClassCastException, which the catch treats as invalid.
                    val propertyIcon = (property.data as Double).toInt()
                    // getResourceName throws Resources.NotFoundException for an id the app does
                    // not have, which the catch below turns into false.
                    resources.getResourceName(propertyIcon) // Used to verify the resource can be accessed
                    val typeName = resources.getResourceTypeName(propertyIcon)
                    isValid = isValid && DRAWABLE_CONSTANT == typeName
                } catch (e: Exception) {
                    Logger.warn(this, e.message)
                    isValid = false
                }
            }
        }
        return isValid
    }

    private fun validateBasicNotification(resources: Resources, notificationInfo: NotificationInfo): Boolean {
        return try {
            // The small icon passes only if its id resolves and its type name is "drawable"; an
            // unknown id throws and yields false.
            val icon = resources.getResourceTypeName(notificationInfo.smallIcon)
            DRAWABLE_CONSTANT == icon
        } catch (e: Exception) {
            Logger.warn(this, e.message)
            false
        }
    }

    private fun open(context: Context, info: NotificationInfo) = runBlocking {
        Logger.log(this, "Notification opened: %s", info)
        // The open event is saved before the target is resolved, so it is recorded even when no
        // activity can be started.
        val state = NotificationStatePersistence.load(context)
                .addPendingEvent(NotificationEvent.forOpenEvent(info))
        NotificationStatePersistence.save(context, state)

        // isTargetMain picks the library's NotificationActivity; otherwise the class name comes
        // from the info and may be null or empty.
        val target = if (info.isTargetMain) NotificationActivity::class.java.name else info.targetActivity
        if (TextUtils.isEmpty(target)) {
            Logger.warn(this, "No target defined")
            return@runBlocking
        }

        val intent = try {
            // Class.forName throws for a name not on the classpath, and the handler then logs and
            // ends without launching.
            Intent(context, Class.forName(target))
        } catch (e: Exception) {
            Logger.warn(this, "Unable to find target activity: $target", e)
            return@runBlocking
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK is required because a receiver's Context is not an Activity; CLEAR_TOP removes
        // activities above an existing instance of the target in its task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // setPackage limits the launch to this app's own package.
        intent.setPackage(context.packageName)
        intent.putExtra(NotificationInfo.TAG, info.toJson(context))
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.warn(this, "No suitable activity to open", e)
        }
    }

    private fun dismiss(context: Context, info: NotificationInfo) = runBlocking {
        Logger.log(this, "Notification dismissed: %s", info)
        // Dismissal changes nothing beyond queuing this event in the saved state.
        val state = NotificationStatePersistence.load(context)
                .addPendingEvent(NotificationEvent.forDismissEvent(info))
        NotificationStatePersistence.save(context, state)
    }

    companion object {
        /**
         * Matched against getResourceTypeName results so that only drawable resources pass
         * validation.
         */
        const val DRAWABLE_CONSTANT = "drawable"
        const val DISPLAY_ACTION = "com.eldatec.libs.notifications.action.DISPLAY"
        const val OPEN_ACTION = "com.eldatec.libs.notifications.action.OPEN"
        const val DISMISS_ACTION = "com.eldatec.libs.notifications.action.DISMISS"
    }
}
