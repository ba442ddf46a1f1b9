/*
 * Schedules, shows and cancels local notifications and sets up push through one shared manager
 * instance. The internal constructor records itself as the instance that getInstance returns,
 * fills the notification state, creates the FCM controller and the analytics listener, and then
 * applies the remote config. It applies the config again on each finished update for as long as it
 * is still the newest instance. notify checks a NotificationInfo on a single-thread executor, then
 * either broadcasts it at once to NotificationBroadcastReceiver or sets one wake-up alarm per
 * delay; each alarm is also stored in the state and saved, so clearSchedules and reschedule can
 * cancel or reset it later.
 */
package com.eldatec.libs.notifications

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.core.app.NotificationManagerCompat
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.protobuf.Message
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.EventListener
import com.eldatec.libs.core.EventManager
import com.eldatec.libs.core.Logger
import com.eldatec.libs.notifications.network.NotificationApi
import com.eldatec.libs.remoteconfig.RemoteConfig
import com.eldatec.libs.remoteconfig.UpdateListener
import java.util.concurrent.Executors
import me.leolin.shortcutbadger.ShortcutBadger

/**
 * The primary constructor on its own only builds the fields: it leaves notificationApi null and
 * does not set the instance, so sendPush does nothing and getInstance still throws until the
 * internal constructor has run.
 */
class NotificationManager(context: Context) {

    /**
     * The application context is kept because the manager stays alive in the static instance
     * field.
     */
    val context: Context = context.applicationContext
    internal val stateRetriever = NotificationStateRetriever(context)

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * A single worker thread, so tasks from notify and clear run one at a time in the order they
     * were queued.
     */
    internal val executor = Executors.newSingleThreadExecutor()

    /**
     * Set only by the internal constructor; while it is null, sendPush is a no-op.
     */
    private var notificationApi: NotificationApi? = null

    internal var notificationEventSender: NotificationEventSender? = null

    internal constructor(
            context: Context,
            userId: String?,
            optOuts: List<String>?,
            analyticsManager: AnalyticsManager,
            remoteConfig: RemoteConfig,
            defaultConfig: NotificationConfig,
            debug: Boolean,
            pushCustomizerClass: Class<out PushNotificationCustomizer?>?,
            appVersionIdentifierClass: Class<out AppVersionIdentifier?>?,
            notificationApi: NotificationApi) : this(context) {

        // A second construction only logs a warning and then replaces the instance, so getInstance
        // returns the newest manager.
        if (instance != null) {
            Logger.warn(this, "NotificationManager constructor is being called more than once.")
        }
        instance = this

        this.notificationApi = notificationApi

        stateRetriever.getState { state ->
            state.userId = userId
            state.optOuts = optOuts
            state.isDebug = debug
            pushCustomizerClass?.let { state.setCustomRemoteNotificationBuilder(it) }
            appVersionIdentifierClass?.let { state.setAppVersionIdentifier(it) }

            // The sender is created inside the state callback, so it stays null until that
            // callback runs; the analytics listener skips processing while it is null.
            this.notificationEventSender = NotificationEventSender(analyticsManager, context)
            this.notificationEventSender?.processPendingEvents(state)
            this.notificationEventSender?.publishToggleStatus(state)

            FcmController.createInstance(context, stateRetriever, notificationApi, notificationEventSender)
        }

        // clear is only queued on the executor here, so it runs after any work that is already
        // queued.
        clear()

        // Drops any listener registered under this class before adding one that is bound to this
        // manager.
        EventManager.get().unregister(NotificationAnalyticsEventListener::class.java)
        EventManager.get().register(NotificationAnalyticsEventListener())

        // If the remote config module doesn't have a default value, set it
        if(!remoteConfig.hasDefaultValue("TFGNotifications"))
            remoteConfig.defineDefaultValue("TFGNotifications", defaultConfig)

        // Throws ClassCastException if the value stored under this key is not a
        // NotificationConfig.
        setConfig(remoteConfig.getData("TFGNotifications") as NotificationConfig)

        remoteConfig.registerListener(object: UpdateListener {
            override fun onUpdateStarted() {}
            override fun onUpdateUnnecessary() {}
            override fun onUpdateFailed() {}
            override fun onUpdateFinished() {
                // Only the newest manager applies updates, so a manager built again applies each once.
                if (instance !== this@NotificationManager) return
                // setConfig runs on a new thread, and @Synchronized serializes it with the other
                // synchronized calls on this manager.
                Thread(object: Runnable {
                    override fun run() {
                        setConfig(remoteConfig.getData("TFGNotifications") as NotificationConfig)
                    }
                }).start()
            }
        })
    }

    @Synchronized
    internal fun setConfig(config: NotificationConfig) {
        Logger.log(this, "Applying notification config: %s", config)

        // A null or empty default title is replaced by the app's label, so notify's title check
        // later passes for infos without a title.
        if (TextUtils.isEmpty(config.defaultTitle)) {
            config.defaultTitle = context.applicationInfo.loadLabel(context.packageManager).toString()
        }

        stateRetriever.getState { state ->
            state.setConfig(config)
            NotificationStatePersistence.save(context, state)
        }

        // The old retention alarms are always cancelled first, so applying the same config twice
        // does not stack duplicate alarms.
        clearSchedules(RETENTION_CODE)

        // Because of the step above, a disabled config leaves no retention alarms pending.
        if (!config.isEnabled) {
            return
        }

        if (config.shouldScheduleRetentionNotifications()) {
            Logger.log(this, "Scheduling retention notifications")

            // The info goes through notify, so it is checked and queued on the executor like any
            // caller's info.
            val info = NotificationInfo()
                    .withCode(RETENTION_CODE)
                    .withSmallIcon(config.defaultIcon)
                    .withTitle(config.retentionTitle)
                    .withRandomTexts(config.retentionMessages)
                    .withDelayInDays(* config.retentionDays)
                    .withTargetMain(true)

            notify(info)
        }

        if (config.isRemoteEnabled) {
            Logger.log(this, "Checking GCM registration")
            // Skipped without error if FcmController has no instance yet.
            FcmController.instance?.requestRegistration()
        }
    }

    @Synchronized
    fun enablePush(userId: String?) {
        stateRetriever.getState { state ->
            if (Logger.isEnabled()) {
                // Joins the opt-outs for the log only, e.g. ["a", "b"] gives "a, b".
                var ids = ""
                if (state.optOuts != null) {
                    for (id in state.optOuts!!) {
                        ids += (if (ids.isEmpty()) "" else ", ") + id
                    }
                }

                Logger.log(this, "Enabling push notifications for user: %s. With opOuts: {%s}", userId, ids)
            }

            // With a null config the flag is not set, but the user is still stored and
            // registration is still requested.
            state.config?.isRemoteEnabled = true
            state.userId = userId
            state.setRegisteredOnTfg(0L)
            NotificationStatePersistence.save(context, state)
            FcmController.instance?.requestRegistration()
        }
    }

    @Synchronized
    fun enablePush(userId: String?, optOuts: Array<String?>?) {
        stateRetriever.getState { state ->
            state.optOuts = optOuts?.filterNotNull()
        }
        enablePush(userId)
    }

    /**
     * Returns at once. Checks run on the executor in this order: null info, config disabled, small
     * icon, code, then either title and text or the custom view fields. The first check that fails
     * logs a warning and drops the info.
     */
    fun notify(info: NotificationInfo?) {
        executor.execute {
            stateRetriever.getState { state ->
                if (info == null) {
                    Logger.warn(this, "Can't show: null NotificationInfo given")
                    return@getState
                }

                // A null config does not block display; only a config that is present and disabled
                // does.
                if (state.config != null && !state.config!!.isEnabled) {
                    Logger.warn(this, "Can't show: notifications are disabled")
                    return@getState
                }

                // Fails only when the info has no icon (0) and there is no default icon either.
                if (info.smallIcon == 0 && state.config?.defaultIcon == null) {
                    Logger.warn(this, "Can't show: NotificationInfo must have a small icon, or the config should specify a default one")
                    return@getState
                }
                if (TextUtils.isEmpty(info.code)) {
                    Logger.warn(this, "Can't show: NotificationInfo must have a code")
                    return@getState
                }

                if (info.customNotification == null) {
                    if (TextUtils.isEmpty(info.title) && TextUtils.isEmpty(state.config?.defaultTitle)) {
                        Logger.warn(this, "Can't show: NotificationInfo must have a title, or the remote config should specify a default title")
                        return@getState
                    }

                    // Example: an info with an empty text and randomTexts of ["Hi"] passes, while
                    // an empty randomTexts list is rejected just like a null one.
                    if (TextUtils.isEmpty(info.text)) {
                        if (info.randomTexts == null) {
                            Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts")
                            return@getState
                        } else if (info.randomTexts.isEmpty()) {
                            Logger.warn(this, "Can't show: NotificationInfo must have: text or randomTexts")
                            return@getState
                        }
                    }
                } else {
                    if (TextUtils.isEmpty(info.customNotification.packageName)) {
                        Logger.warn(this, "Can't show: CustomNotification must have a package name")
                        return@getState
                    }
                    if (info.customNotification.remoteViewId == 0) {
                        Logger.warn(this, "Can't show: CustomNotification must have a valid remote view id")
                        return@getState
                    }
                }
                // Timestamped infos are turned into alarms; all others are broadcast right away.
                if (info.isTimestamped) {
                    displayLater(info)
                } else {
                    displayNow(info)
                }
            }
        }
    }

    /**
     * Null arguments are sent as empty strings or an empty map, and the app name falls back to ""
     * when there is no config.
     */
    fun sendPush(toUserId: String?, messageName: String?, messageParams: Map<String, String?>?) {
        stateRetriever.getState { state ->
            val gcmAppName = state.config?.gcmAppName.orEmpty()
            notificationApi?.sendPush(
                    toUserId.orEmpty(),
                    messageName.orEmpty(),
                    messageParams.orEmpty(),
                    gcmAppName)
        }
    }

    /**
     * Prepares the info against the current state and hands it to NotificationBroadcastReceiver as
     * JSON in a broadcast.
     */
    internal fun displayNow(info: NotificationInfo) {
        stateRetriever.getState { state ->
            info.prepareForDisplay(context, state)
            val intent = createDisplayIntent(info)
            context.sendBroadcast(intent)
        }
    }

    /**
     * Example: with delays of 86400000 and 259200000 ms, the same info object is prepared, timed
     * and scheduled twice, at now+1d and then now+3d. The different schedule values give the two
     * alarms different request codes. The state is saved once after the loop, even when there are
     * no delays.
     */
    internal fun displayLater(info: NotificationInfo) {
        stateRetriever.getState { state ->
            for (delay in info.delayInMillis) {
                info.prepareForDisplay(context, state)
                info.schedule = System.currentTimeMillis() + delay
                schedule(info)
                state.addSchedule(info)
            }
            NotificationStatePersistence.save(context, state)
        }
    }

    companion object {
        const val RETENTION_CODE = "retention"
        // Push notifications are displayed under this code unless the customizer gives another.
        const val REMOTE_CODE = "remote"
        private var instance: NotificationManager? = null
        @JvmField
        val GSON: Gson = GsonBuilder().registerTypeHierarchyAdapter(Message::class.java, CatalogedEventAdapter).create()

        @JvmStatic
        fun init(context: Context): NotificationManagerBuilder = NotificationManagerBuilder(context)

        @JvmStatic
        fun getInstance(): NotificationManager = instance
                ?: throw IllegalStateException("You must init the notification manager module before calling this method. Start by calling NotificationManager.init(context).")
    }

    /**
     * Sets a wake-up alarm at the absolute wall-clock time in info.schedule that broadcasts the
     * info's JSON.
     */
    private fun schedule(info: NotificationInfo) {
        Logger.log(this, "Scheduling notification: %s", info.code)

        val intent = createDisplayIntent(info)
        // The request code comes from info.code and the schedule time, so each delay of an info
        // gets its own PendingIntent.
        val sender = PendingIntent.getBroadcast(context, (info.code + info.schedule).hashCode(), intent, NotificationUtils.getPendingIntentFlag())

        try {
            // Failures are only logged and not rethrown, so displayLater still records the
            // schedule after a failed alarm.
            alarmManager[AlarmManager.RTC_WAKEUP, info.schedule] = sender
        } catch (e: Exception) {
            Logger.log(this, e.message)
        }
    }

    private fun createDisplayIntent(info: NotificationInfo): Intent = Intent(NotificationBroadcastReceiver.DISPLAY_ACTION)
            .setClass(context, NotificationBroadcastReceiver::class.java)
            .putExtra(NotificationInfo.TAG, info.toJson(context))

    @Synchronized
    fun clear() {
        executor.execute {
            Logger.log(this, "Clearing all notifications")

            NotificationManagerCompat.from(context).cancelAll()
            ShortcutBadger.removeCount(context)

            clearSchedules(null)
        }
    }

    /**
     * A null code matches every stored schedule; otherwise only the schedules whose code is equal
     * to it are matched. Null entries are skipped.
     */
    fun clearSchedules(code: String?) {
        stateRetriever.getState { state ->
            Logger.log(this, "Clearing schedules by code: %s", code)

            for (info in state.schedules) {
                if (info == null) {
                    continue
                }
                if (code != null && code != info.code) {
                    continue
                }

                Logger.log(this, "Cancelling scheduled notification: %s", info)
                // This intent has no JSON extra, which does not matter because PendingIntent
                // matching ignores extras.
                val intent = Intent(NotificationBroadcastReceiver.DISPLAY_ACTION).setClass(context, NotificationBroadcastReceiver::class.java)
                // Same action, receiver class and request code as in schedule(), so this matches
                // the alarm set there for this schedule.
                val sender = PendingIntent.getBroadcast(context, (info.code + info.schedule).hashCode(), intent, NotificationUtils.getPendingIntentFlag())
                alarmManager.cancel(sender)
                state.removeSchedule(info)
            }

            // Saved even when nothing matched.
            NotificationStatePersistence.save(context, state)
        }
    }

    fun isBadgeSupported(): Boolean = ShortcutBadger.isBadgeCounterSupported(context)

    @Synchronized
    fun reschedule() {
        stateRetriever.getState { state ->
            Logger.log(this, "Rescheduling notifications")

            for (info in state.schedules) {
                if (info == null) {
                    continue
                }
                // Removes one stored schedule with this code before it is set and stored again, so
                // the other delays of the same code are kept. Setting the same alarm replaces it.
                state.removeSchedule(info)
                schedule(info)
                state.addSchedule(info)
            }

            NotificationStatePersistence.save(context, state)
        }
    }

    /**
     * Returns true only for NotificationEventAddedEvent, and in that case sends the pending
     * analytics events through this manager's sender.
     */
    inner class NotificationAnalyticsEventListener : EventListener {
        override fun onEventReceived(event: Any): Boolean {
            if (event is NotificationState.NotificationEventAddedEvent) {
                stateRetriever.getState { state -> notificationEventSender?.processPendingEvents(state) }
                return true
            }

            return false
        }
    }
}
