/*
 * Receives Firebase Cloud Messaging callbacks. A new token is written into the stored notification
 * state. Each incoming message is turned into a NotificationInfo and handed on by broadcast. For a
 * message, the stored state is loaded and its config may block display. Title and text are then
 * taken from the data map, and an optional customizer may change the info. Last, the info is sent
 * as JSON in an explicit intent to NotificationBroadcastReceiver.
 */
package com.eldatec.libs.notifications

import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.eldatec.libs.core.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * [FirebaseMessagingService] implementation that parses the incoming messages and constructs the
 * [NotificationInfo] object.
 */
class FcmMessageListenerService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Logger.log(this, "FCM token received: $token")
        // The Unconfined dispatcher runs the coroutine on the calling thread until its first
        // suspension. If load or save suspends, the write may still be pending when onNewToken
        // returns.
        CoroutineScope(Dispatchers.Unconfined).launch {
            // The whole loaded state is changed and saved back, so the token is stored alongside
            // the rest of the state.
            with(NotificationStatePersistence.load(applicationContext)) {
                setGcmToken(token)
                NotificationStatePersistence.save(applicationContext, this)
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // runBlocking holds the callback thread until handling ends, so the suspending load
        // finishes before the message is shown.
        runBlocking {
            val data = message.data
            try {
                Logger.log(
                    this, "FCM message received; from=%s, data=%s",
                    message.from, data
                )

                val state = NotificationStatePersistence.load(applicationContext)
                state.let {
                    val config = it.config
                    // A missing config does not block display; only a config that turns off remote
                    // notifications stops it.
                    if (config != null && !config.shouldShowRemoteNotifications()) {
                        Logger.warn(
                            this,
                            "Won't show remote notification: feature disabled"
                        )
                        return@runBlocking
                    }

                    var title: String? = null
                    var subtitle: String? = null
                    // For example, {title:"A", body:"B"} gives title A and text B, and {title:"A"}
                    // alone gives A for both. Without a title key, both stay null even if a body
                    // is present.
                    if (data.containsKey("title")) {
                        title = data["title"]
                        subtitle = if (data.containsKey("subtitle")) {
                            data["subtitle"]
                        } else if (data.containsKey("body")) {
                            data["body"]
                        } else {
                            title
                        }
                    }

                    val info = NotificationInfo()
                        .withCode(NotificationManager.REMOTE_CODE)
                        .withTitle(title)
                        .withText(subtitle)
                        .withRemote(true)
                        .withTargetMain(true)
                    if (config != null) {
                        info.withSmallIcon(config.defaultIcon)
                    }

                    // Every data entry is copied into a Bundle as a string, so the customizer can
                    // read the raw payload and change info before it is prepared for display.
                    if (it.pushNotificationCustomizer != null) {
                        val bundleData = Bundle()
                        for (entry in data.entries) {
                            bundleData.putString(entry.key, entry.value)
                        }

                        it.pushNotificationCustomizer?.customize(
                            this@FcmMessageListenerService,
                            info, bundleData
                        )
                    }
                    info.prepareForDisplay(applicationContext, it)

                    // The notification is displayed by NotificationBroadcastReceiver, reached via broadcast intent
                    val intentBroadcast =
                        Intent(NotificationBroadcastReceiver.DISPLAY_ACTION)
                            .setClass(
                                this@FcmMessageListenerService,
                                NotificationBroadcastReceiver::class.java
                            )
                    // The info is sent as JSON under NotificationInfo.TAG, so the receiver must
                    // read it back with that same key.
                    intentBroadcast.putExtra(
                        NotificationInfo.TAG,
                        info.toJson(this@FcmMessageListenerService)
                    )
                    sendBroadcast(intentBroadcast)
                }
            } catch (e: Exception) {
                // A failure drops the message, and is logged
                Logger.warn(this@FcmMessageListenerService, e)
            }
        }
    }
}
