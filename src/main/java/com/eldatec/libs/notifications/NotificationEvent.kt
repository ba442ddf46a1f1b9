/*
 * Builds analytics events for notification display, open and dismiss, and for permission status.
 * Each event pairs a name with a protobuf message and a map of string params. The receiver calls
 * the three lifecycle factories, which fill the message from NotificationInfo, then copy in the
 * analytics data, then add fixed params. CatalogedEventAdapter turns the protobuf part to and from
 * JSON so the events can be kept in saved state.
 */
package com.eldatec.libs.notifications

import android.util.Base64
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.protobuf.Message
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationAccepted
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationDismissed
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationPermissionStatus
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationReceived
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationSource
import com.dorrevo.eventscatalog.catalog.libs.notifications.PermissionStatus

import java.lang.reflect.Type
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * catalogedEvent is the protobuf form that CatalogedEventAdapter writes and reads; params is a
 * flat string map filled by the factories after construction.
 */
class NotificationEvent(val name: String, val catalogedEvent: Message) {

    /**
     * A plain mutable map, so a later put under the same key replaces the earlier value.
     */
    val params: MutableMap<String, String> = mutableMapOf()

    override fun toString(): String {
        return "NotificationEvent[name='$name, params=$params]"
    }

    companion object {
        fun forDisplayEvent(info: NotificationInfo): NotificationEvent {
            val notificationReceived = getCatalogedDisplayEvent(info)
            val event = NotificationEvent("NotificationReceived", notificationReceived)
            // Analytics data goes in first, so addEventParams then overwrites any analytics entry
            // named Id, Message, When or Remote.
            addAnalyticsDataToEvent(event, info)
            addEventParams(event, info)
            return event
        }

        private fun getCatalogedDisplayEvent(info: NotificationInfo): NotificationReceived {
            // Protobuf builder setters reject null, so a missing code, title or text is stored as
            // an empty string.
            return NotificationReceived.newBuilder()
                    .setId(info.code ?: "")
                    .setTitle(info.title ?: "")
                    .setBody(info.text ?: "")
                    .setSource(getNotificationSource(info.isRemote))
                    .setReceiveTimeSecondsSinceEpoch(Date().time / 1000)
                    .build()
        }

        fun forOpenEvent(info: NotificationInfo): NotificationEvent {
            val notificationAccepted = getCatalogedOpenEvent(info)
            val event = NotificationEvent("NotificationAccepted", notificationAccepted)
            addAnalyticsDataToEvent(event, info)
            addEventParams(event, info)
            return event
        }

        private fun getCatalogedOpenEvent(info: NotificationInfo): NotificationAccepted {
            return NotificationAccepted.newBuilder()
                    .setId(info.code ?: "")
                    .setTitle(info.title ?: "")
                    .setBody(info.text ?: "")
                    .setSource(getNotificationSource(info.isRemote))
                    .setAcceptTimeSecondsSinceEpoch(Date().time / 1000)
                    .build()
        }

        fun forDismissEvent(info: NotificationInfo): NotificationEvent {
            val notificationDismissed = getCatalogedDismissEvent(info)
            val event = NotificationEvent("NotificationDismissed", notificationDismissed)
            addAnalyticsDataToEvent(event, info)
            addEventParams(event, info)
            return event
        }

        /**
         * Unlike the display and open messages, the dismiss message carries no timestamp; its time
         * exists only in the When param.
         */
        private fun getCatalogedDismissEvent(info: NotificationInfo): NotificationDismissed {
            return NotificationDismissed.newBuilder()
                    .setId(info.code ?: "")
                    .setTitle(info.title ?: "")
                    .setBody(info.text ?: "")
                    .setSource(getNotificationSource(info.isRemote))
                    .build()
        }

        private fun getNotificationSource(isRemote: Boolean): NotificationSource {
            return if (isRemote) NotificationSource.PUSH_NOTIFICATION else NotificationSource.LOCAL_NOTIFICATION
        }

        /**
         * Permission events get one of two names and no params at all, so they carry neither
         * analytics data nor a When value.
         */
        fun forPermissionStatusEvent(isEnabled: Boolean): NotificationEvent {
            val name = if (isEnabled) "NotificationPermissionYes" else "NotificationPermissionNo"
            return NotificationEvent(name, getCatalogedPermissionStatusEvent(isEnabled))
        }

        private fun getCatalogedPermissionStatusEvent(isEnabled: Boolean): NotificationPermissionStatus {
            val enumValue = if (isEnabled) PermissionStatus.GRANTED else PermissionStatus.NOT_GRANTED
            return NotificationPermissionStatus.newBuilder()
                    .setStatus(enumValue)
                    .build()
        }

        private fun addEventParams(event: NotificationEvent, info: NotificationInfo) {
            event.params.put("Id", info.code)
            // Title and text are joined with " - " into one string under the Message key.
            event.params.put("Message", info.title + " - " + info.text)
            event.params.put("When", getWhen())
            event.params.put("Remote", info.isRemote.toString())
        }

        private fun addAnalyticsDataToEvent(event: NotificationEvent, info: NotificationInfo) {
            if (info.hasAnalyticsData()) {
                event.params.putAll(info.analyticsData)
            }
        }

        private fun getWhen(): String {
            // A fresh formatter is made on each call; Locale.US keeps the digits Western and GMT
            // makes the text independent of the device's time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("GMT")
            return sdf.format(Date())
        }
    }
}

/**
 * Saves a cataloged event as its generated class's name and its bytes, and parses it back through
 * that class, so a saved state keeps its queued events.
 */
internal object CatalogedEventAdapter : JsonSerializer<Message>, JsonDeserializer<Message> {
    /**
     * The generated class name is stored so deserialize can find the matching parser; NO_WRAP
     * keeps the Base64 text free of line breaks inside the JSON string.
     */
    override fun serialize(src: Message, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            addProperty("type", src.javaClass.name)
            addProperty("bytes", Base64.encodeToString(src.toByteArray(), Base64.NO_WRAP))
        }

    /**
     * Every generated Java protobuf class has a static parseFrom(byte[]), so it is invoked with a
     * null receiver; if the saved class name no longer exists, Class.forName throws and
     * deserialization fails.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Message {
        val saved = json.asJsonObject
        return Class.forName(saved["type"].asString).getMethod("parseFrom", ByteArray::class.java)
            .invoke(null, Base64.decode(saved["bytes"].asString, Base64.NO_WRAP)) as Message
    }
}
