/*
 * Sends notification analytics events: it flushes queued events kept in a NotificationState,
 * reports changes to the notification toggle, and reports whether sending the token succeeded. The
 * two state methods are synchronized on the sender. Each one changes the shared state and then
 * hands it to NotificationStatePersistence.save, which writes in the background. Queued and toggle
 * events are each sent twice, once as a named event and once as their catalogued protobuf.
 */
package com.eldatec.libs.notifications

import android.content.Context
import com.google.protobuf.GeneratedMessageV3
import com.eldatec.libs.analytics.AnalyticsInfoRetriever
import com.eldatec.libs.analytics.AnalyticsManager
import com.eldatec.libs.core.Logger
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationTokenFailed
import com.dorrevo.eventscatalog.catalog.libs.notifications.NotificationTokenSent

class NotificationEventSender(
        private val analyticsManager: AnalyticsManager,
        private val context: Context
) {

    @Synchronized
    internal fun processPendingEvents(state: NotificationState) {
        // When the queue is empty, the method returns early, so no save is started.
        if (state.pendingEvents.isEmpty()) return

        Logger.log(this, "Flushing pending notification events")
        state.pendingEvents.forEach {
            // The last access date is taken at flush time, not when the event was queued, and it
            // overwrites any earlier value under this key.
            it.params["LastSessionTime"] = AnalyticsInfoRetriever.getLastAccessDate(context)
            analyticsManager.sendEvent(it.name, it.params)
            analyticsManager.sendProtobufEvent(it.catalogedEvent)
        }
        // The queue is cleared only after every event has been handed over, so a send that throws
        // leaves it uncleared and unsaved.
        state.clearPendingEvents()
        NotificationStatePersistence.save(context, state)
    }

    @Synchronized
    internal fun publishToggleStatus(state: NotificationState) {
        val currentToggleStatus = NotificationUtils.areNotificationsEnabled(context)
        // An event goes out only when the status changed since the last recorded one; for example,
        // stored true and now false sends one event.
        if (state.lastToggleStatus != currentToggleStatus) {
            val event = NotificationEvent.forPermissionStatusEvent(currentToggleStatus)

            analyticsManager.sendEvent(event.name)
            analyticsManager.sendProtobufEvent(event.catalogedEvent)

        }

        // The status is recorded and saved on every call, even when nothing changed.
        state.setLastToggleStatus(currentToggleStatus)
        NotificationStatePersistence.save(context, state)
    }

    fun sendTokenEvent(isSuccessful: Boolean) {
        // Token events exist only as field-less protobufs and have no named counterpart.
        val event: GeneratedMessageV3 = if (isSuccessful) NotificationTokenSent.newBuilder().build() else NotificationTokenFailed.newBuilder().build()
        analyticsManager.sendProtobufEvent(event)
    }
}
