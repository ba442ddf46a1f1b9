/*
 * Stand-in for Firebase's messaging service, which only works against Google's servers. It turns a
 * MESSAGING_EVENT intent's extras into a RemoteMessage: "from" is the sender, and every other
 * extra is a data entry.
 */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(message: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (intent?.action == ACTION_MESSAGING_EVENT && extras != null) {
            val data = extras.keySet()
                .filter { it != EXTRA_FROM }
                .associateWith { @Suppress("DEPRECATION") extras.get(it)?.toString().orEmpty() }
            onMessageReceived(RemoteMessage(data, extras.getString(EXTRA_FROM)))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        private const val EXTRA_FROM = "from"
    }
}
