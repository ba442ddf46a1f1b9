/*
 * Stand-in for Firebase's push message (see FirebaseMessagingService.kt).
 */
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val from: String?)
