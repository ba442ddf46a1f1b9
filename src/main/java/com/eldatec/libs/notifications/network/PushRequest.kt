package com.eldatec.libs.notifications.network

/**
 * The body that asks the server to push a message to a user.
 */
data class PushRequest(val notification: PushNotification)

data class PushNotification(val message: PushMessage)

data class PushMessage(val name: String, val params: Map<String, String?>)
