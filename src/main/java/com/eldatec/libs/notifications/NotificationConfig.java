/*
 * Holds the notification settings: on and off switches, default title and icon, push registration
 * names, retention title, messages and days, and how each notification alerts. Boxed fields stay
 * null when the JSON leaves them out, so readers can tell an unset value from false or zero.
 */
package com.eldatec.libs.notifications;

/**
 * The notifications' remote configuration. Gson reads it from the "TFGNotifications" remote config
 * value, so every field keeps its default when the JSON leaves it out.
 */
public class NotificationConfig
{
	/**
	 * Both switches start true, so a config without them still shows remote notifications.
	 */
	private boolean enabled = true;
	private boolean remoteEnabled = true;
	private String defaultTitle;
	private Integer defaultIcon;
	private String gcmProjectNumber;
	private String gcmAppName;
	/**
	 * Starts false, so retention stays off unless the JSON turns it on.
	 */
	private boolean retentionEnabled;
	private String retentionTitle;
	private String[] retentionMessages;
	private int[] retentionDays;
	private long[] vibrationPattern;
	private Boolean wakeUp;
	private Boolean soundEnabled;
	private Integer lightColorArgb;
	private Integer lightOnMs;
	private Integer lightOffMs;
	private String channelID;

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRemoteEnabled() {
		return remoteEnabled;
	}

	public void setRemoteEnabled(boolean remoteEnabled) {
		this.remoteEnabled = remoteEnabled;
	}

	public String getDefaultTitle() {
		return defaultTitle;
	}

	public void setDefaultTitle(String defaultTitle) {
		this.defaultTitle = defaultTitle;
	}

	public Integer getDefaultIcon() {
		return defaultIcon;
	}

	public String getGcmProjectNumber() {
		return gcmProjectNumber;
	}

	public String getGcmAppName() {
		return gcmAppName;
	}

	public String getRetentionTitle() {
		return retentionTitle;
	}

	public String[] getRetentionMessages() {
		return retentionMessages;
	}

	public int[] getRetentionDays() {
		return retentionDays;
	}

	public long[] getVibrationPattern() {
		return vibrationPattern;
	}

	public Boolean getWakeUp() {
		return wakeUp;
	}

	public Boolean isSoundEnabled() {
		return soundEnabled;
	}

	public Integer getLightColorArgb() {
		return lightColorArgb;
	}

	public Integer getLightOnMs() {
		return lightOnMs;
	}

	public Integer getLightOffMs() {
		return lightOffMs;
	}

	public String getChannelID() {
		return channelID;
	}

	/**
	 * Retention needs at least one day to schedule on.
	 */
	public boolean shouldScheduleRetentionNotifications() {
		// For example, retentionEnabled true with retentionDays [] gives false, as does a null
		// array.
		return retentionEnabled && retentionDays != null && retentionDays.length > 0;
	}

	public boolean shouldShowRemoteNotifications() {
		// Needs both the master switch and remoteEnabled; setRemoteEnabled(false) turns remote
		// notifications off even when enabled is true.
		return enabled && remoteEnabled;
	}
}
