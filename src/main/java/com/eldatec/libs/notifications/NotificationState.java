/*
 * Holds the notification system's mutable state: config, registration data, an id counter,
 * opt-outs, user id, scheduled notifications and pending events. Setters and list changes are
 * synchronized on the instance, while most plain getters are not. Schedules are copied in and out,
 * but opt-outs and pending events are handed out as live lists. The push customizer and app
 * version identifier are kept as class-name strings and created by reflection each time they are
 * requested.
 */
package com.eldatec.libs.notifications;

import android.text.TextUtils;

import com.eldatec.libs.core.EventManager;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represents the internal state of the notification system.
 */
@SuppressWarnings("unused")
class NotificationState
{
    private Boolean lastToggleStatus;
    private String gcmToken;
    private long tfgRegTimestamp;
    private NotificationConfig config;
    private int nextId;
    private List<String> optOuts = new LinkedList<>();
    private boolean debug;
    private String userId;
    private String pushCustomizerClassName;
    private String appVersionIdentifierClassName;
    /**
     * Changed only inside synchronized methods; readers get a copy through getSchedules.
     */
    private final List<NotificationInfo> schedules = new LinkedList<>();
    private final List<NotificationEvent> pendingEvents = new LinkedList<>();

    NotificationConfig getConfig() {
        return config;
    }

    synchronized NotificationState setConfig(NotificationConfig config) {
        this.config = config;

        return this;
    }

    synchronized int getNextId() {
        // Pre-increment, so the first call on a new state returns 1 and each later call returns
        // the next value.
        return ++nextId;
    }

    synchronized List<NotificationInfo> getSchedules() {
        // The copy is taken under the lock and then made read-only, so later additions do not show
        // in it.
        return Collections.unmodifiableList(new ArrayList<>(schedules));
    }

    /**
     * Because a copy is stored, later changes to the caller's object do not change the scheduled
     * entry.
     */
    synchronized NotificationState addSchedule(NotificationInfo schedule) {
        // stores a copy made by a JSON round trip
        NotificationInfo clone = NotificationManager.GSON.fromJson(NotificationManager.GSON.toJson(schedule), NotificationInfo.class);
        schedules.add(clone);

        return this;
    }

    synchronized NotificationState removeSchedule(NotificationInfo schedule) {
        // List.remove uses NotificationInfo.equals, so this removes the first entry with the same
        // code even though the entries are copies; with no match the list stays as it was.
        schedules.remove(schedule);

        return this;
    }

    List<NotificationEvent> getPendingEvents() {
        // Returns the live list without taking the lock.
        return pendingEvents;
    }

    synchronized NotificationState addPendingEvent(NotificationEvent event) {
        pendingEvents.add(event);

        // Fired after the add, so listeners that read the list already find the new event.
        EventManager.get().fire(new NotificationEventAddedEvent());
        
        return this;
    }

    /**
     * Marker event with no data, telling listeners that a pending event was added.
     */
    static class NotificationEventAddedEvent { }

    synchronized NotificationState clearPendingEvents() {
        pendingEvents.clear();

        return this;
    }

    Boolean getLastToggleStatus() {
        return lastToggleStatus;
    }

    synchronized NotificationState setLastToggleStatus(Boolean lastToggleStatus) {
        this.lastToggleStatus = lastToggleStatus;

        return this;
    }

    String getGcmToken() {
        return gcmToken;
    }

    synchronized NotificationState setGcmToken(String token) {
        this.gcmToken = token;

        return this;
    }

    boolean isRegisteredOnGoogle() {
        return !TextUtils.isEmpty(gcmToken);
    }

    boolean isRegisteredOnTfg() {
        // Counts only if a timestamp was set and is at most 7 days old; e.g. a registration 8 days
        // ago returns false, and 0 means never registered.
        return tfgRegTimestamp > 0 && ((System.currentTimeMillis() - tfgRegTimestamp) <= TimeUnit.DAYS.toMillis(7));
    }

    synchronized NotificationState setRegisteredOnTfg(long timestamp) {
        this.tfgRegTimestamp = timestamp;

        return this;
    }

    boolean isRegistered() {
        // Both registrations must hold at the moment of the call.
        return isRegisteredOnGoogle() && isRegisteredOnTfg();
    }

    public String getUserId() {
        return userId;
    }

    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    public List<String> getOptOuts() {
        return optOuts;
    }

    public synchronized void setOptOuts(List<String> optOuts) {
        this.optOuts = optOuts;
    }
    
    public boolean isDebug() {
        return debug;
    }
    
    public synchronized void setDebug(boolean debug) {
        this.debug = debug;
    }

    public PushNotificationCustomizer getPushNotificationCustomizer() {
        // A new instance is made on every call through the class's no-argument constructor; the
        // three caught failures are logged and end in null.
        if(pushCustomizerClassName != null && !pushCustomizerClassName.isEmpty()) {
            try {
                Class<?> cls = Class.forName(pushCustomizerClassName);

                return (PushNotificationCustomizer)cls.newInstance();
            } catch (InstantiationException e) {
                Logger.warn(NotificationState.class, e);
            } catch (IllegalAccessException e) {
                Logger.warn(NotificationState.class, e);
            } catch (ClassNotFoundException e) {
                Logger.warn(NotificationState.class, e);
            }
        }

        return null;
    }

    public void setCustomRemoteNotificationBuilder(Class<? extends PushNotificationCustomizer> cls) {
        // Only the name is kept; getPushNotificationCustomizer turns it back into an instance.
        this.pushCustomizerClassName = cls.getName();
    }

    public AppVersionIdentifier getAppVersionIdentifier() {
        if(appVersionIdentifierClassName != null && !appVersionIdentifierClassName.isEmpty()) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends AppVersionIdentifier> cls = (Class<? extends AppVersionIdentifier>)Class.forName(appVersionIdentifierClassName);
                // Every exception here is logged and turned into null.
                return cls.newInstance();
            } catch (Exception e) {
                Logger.warn(NotificationState.class, e);
            }
        }

        return null;
    }

    public void setAppVersionIdentifier(Class<? extends AppVersionIdentifier> cls) {
        this.appVersionIdentifierClassName = cls.getName();
    }
}
