/*
 * Reads each queued intent into a NotificationInfo, prepares it against the stored notification
 * state, and posts it under the next id from that state, saving the state only after notify. The
 * channel is created on its first use from that notification's light, vibration and sound
 * settings. Open and dismiss taps come back to NotificationBroadcastReceiver as broadcasts
 * carrying the info as JSON, and any exception is logged and the intent dropped.
 */
package com.eldatec.libs.notifications

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.PowerManager
import android.widget.RemoteViews
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.eldatec.libs.core.Logger
import java.net.URL
import kotlinx.coroutines.runBlocking

/**
 * Posts the system notification for the info that [NotificationBroadcastReceiver] validated. The
 * work runs as a job, off the main thread, one intent at a time.
 */
class NotificationDisplayService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // Catching here keeps an exception from escaping the job's worker thread; the failed
        // intent is not retried.
        try {
            display(intent)
        } catch (e: Exception) {
            Logger.warn(this, e)
        }
    }

    private fun display(intent: Intent) = runBlocking {
        // When fromIntent gives null, nothing is posted and the state is neither used nor saved.
        val info = NotificationInfo.fromIntent(intent, applicationContext) ?: return@runBlocking
        val state = NotificationStatePersistence.load(applicationContext)
        info.prepareForDisplay(applicationContext, state)

        // The id is also the request code of both action intents, which keeps each notification's
        // intents apart.
        val id = state.getNextId()
        val channelId = info.channelID ?: DEFAULT_CHANNEL_ID
        val notificationManager = NotificationManagerCompat.from(applicationContext)
        // An existing channel is left as it is, so the first notification on a channel id fixes
        // its lights, vibration and sound.
        if (notificationManager.getNotificationChannelCompat(channelId) == null) {
            // From Android 8 on, the channel's lights, vibration and sound are the ones that play.
            val channel = NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                    .setName(channelId)
            // A light color of 0 means no lights, here and on the builder below.
            if (info.lightColorArgb != 0) {
                channel.setLightsEnabled(true).setLightColor(info.lightColorArgb)
            }
            info.vibrationPattern?.let { channel.setVibrationEnabled(true).setVibrationPattern(it) }
            // With sound on, the channel keeps its default sound.
            if (!info.isSoundEnabled) {
                channel.setSound(null, null)
            }
            notificationManager.createNotificationChannel(channel.build())
        }

        // These builder settings are the ones that play before Android 8, where channels don't
        // exist.
        val builder = NotificationCompat.Builder(applicationContext, channelId)
                .setSmallIcon(info.smallIcon)
                .setContentTitle(info.title)
                .setContentText(info.text)
                .setTicker(info.ticker)
                .setPriority(info.priority)
                .setVisibility(info.visibility)
                .setGroup(info.group)
                .setAutoCancel(info.isAutoCancel)
                .setContentIntent(actionIntent(NotificationBroadcastReceiver.OPEN_ACTION, info, id))
                .setDeleteIntent(actionIntent(NotificationBroadcastReceiver.DISMISS_ACTION, info, id))

        if (info.largeIcon != 0) {
            builder.setLargeIcon(BitmapFactory.decodeResource(resources, info.largeIcon))
        }
        // A bundled bigPicture resource wins over bigPictureUrl; with neither, or a failed load,
        // no big picture style is set.
        loadBigPicture(info)?.let {
            builder.setStyle(NotificationCompat.BigPictureStyle()
                    .bigPicture(it)
                    .setBigContentTitle(info.bigPictureTitle)
                    .setSummaryText(info.bigPictureText))
        }
        info.colorArgb?.let { builder.color = it }
        if (info.lightColorArgb != 0) {
            builder.setLights(info.lightColorArgb, info.lightOnMs, info.lightOffMs)
        }
        info.vibrationPattern?.let { builder.setVibrate(it) }
        if (info.isSoundEnabled) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        }
        info.customNotification?.let { builder.setCustomContentView(createRemoteViews(it)) }

        // The wake lock releases itself after WAKE_UP_MS, three seconds, so nothing here has to
        // release it.
        if (info.shouldWakeUp()) {
            @Suppress("DEPRECATION")
            (getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, WAKE_LOCK_TAG)
                    .acquire(WAKE_UP_MS)
        }

        notificationManager.notify(id, builder.build())
        // Saving after notify stores the advanced id only when the notification was posted.
        NotificationStatePersistence.save(applicationContext, state)
    }

    /**
     * Each notification gets its own request code, so its OPEN and DISMISS intents keep its info.
     */
    private fun actionIntent(action: String, info: NotificationInfo, requestCode: Int): PendingIntent {
        val intent = Intent(action)
                .setClass(applicationContext, NotificationBroadcastReceiver::class.java)
                .putExtra(NotificationInfo.TAG, info.toJson(applicationContext))
        return PendingIntent.getBroadcast(applicationContext, requestCode, intent, NotificationUtils.getPendingIntentFlag())
    }

    private fun loadBigPicture(info: NotificationInfo): Bitmap? {
        val bigPicture = info.bigPicture
        // A resource id of 0 counts as no resource, so the URL is tried next.
        if (bigPicture != null && bigPicture != 0) {
            return BitmapFactory.decodeResource(resources, bigPicture)
        }
        val url = info.bigPictureUrl ?: return null
        return try {
            // Downloads on the job's worker thread; decodeStream gives null for data it can't
            // decode, which leaves the style out.
            URL(url).openStream().use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            Logger.warn(this, "Could not load the big picture: %s", url, e)
            null
        }
    }

    private fun createRemoteViews(customNotification: CustomNotification): RemoteViews {
        val views = RemoteViews(customNotification.packageName, customNotification.remoteViewId)
        for (property in customNotification.properties) {
            when (property.type) {
                // Read as Number, so a Double such as 5.0 gives 5.
                PropertyType.IMAGE_VIEW_RESOURCE ->
                    views.setImageViewResource(property.viewId, (property.data as Number).toInt())
                PropertyType.TEXT_VIEW_TEXT ->
                    views.setTextViewText(property.viewId, property.data?.toString())
                // A property without a type is logged and skipped; the other properties still
                // apply.
                null -> Logger.warn(this, "Custom notification property without a type")
            }
        }
        return views
    }

    companion object {
        const val DEFAULT_CHANNEL_ID = "notifications"
        private const val WAKE_LOCK_TAG = "eldatec:notification"
        private const val WAKE_UP_MS = 3_000L
        /**
         * JobIntentService needs the same job id for every enqueue of this class, so it stays
         * fixed.
         */
        private const val JOB_ID = 0x4e4f54

        /**
         * Enqueues the intent as this service's job, whose info it displays off the main thread.
         */
        @JvmStatic
        fun enqueueWork(context: Context, intent: Intent) {
            enqueueWork(context, NotificationDisplayService::class.java, JOB_ID, intent)
        }
    }
}
