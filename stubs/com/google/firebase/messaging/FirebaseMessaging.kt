/*
 * Stand-in for Firebase Cloud Messaging, which only works against Google's servers. The token it
 * gives is made once per install and kept in SharedPreferences.
 */
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.util.UUID

class FirebaseMessaging private constructor(private val context: Context) {

    /**
     * A completed task that holds this install's token.
     */
    val token: Task<String>
        get() {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            synchronized(FirebaseMessaging::class.java) {
                if (!prefs.contains(TOKEN)) {
                    prefs.edit().putString(TOKEN, UUID.randomUUID().toString()).commit()
                }
            }
            return Task(prefs.getString(TOKEN, null), null)
        }

    companion object {
        private const val PREFS = "FirebaseMessaging"
        private const val TOKEN = "token"

        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseMessaging(FirebaseApp.getInstance().applicationContext)
    }
}
