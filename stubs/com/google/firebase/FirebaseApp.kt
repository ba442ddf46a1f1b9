/*
 * Stand-in for Firebase's app object. Firebase only works against Google's servers, so this keeps
 * just the application context that FirebaseMessaging needs.
 */
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor(internal val applicationContext: Context) {

    companion object {
        private var instance: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp =
            instance ?: FirebaseApp(context.applicationContext).also { instance = it }

        @JvmStatic
        @Synchronized
        internal fun getInstance(): FirebaseApp =
            checkNotNull(instance) { "FirebaseApp is not initialized: call FirebaseApp.initializeApp(context)" }
    }
}
