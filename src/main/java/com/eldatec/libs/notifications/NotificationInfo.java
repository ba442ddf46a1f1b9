/*
 * Describes one notification as a mutable builder whose chained with* setters return the same
 * object, and moves it between components as JSON. prepareForDisplay fills every still-unset icon,
 * title, vibration, wake-up, sound, light and channel value from the state's config, applies a
 * random text, then persists the state. toJson first records each icon resource's name, type and
 * package, and fromJson looks the ids up again from those names, so the two are meant to be used
 * as a pair. Delays and random texts are transient, so Gson leaves them out of the JSON. Equality
 * and hashing use only the code.
 */
package com.eldatec.libs.notifications;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NotificationInfo implements Serializable
{
	/**
	 * Static, so Gson does not write it into the JSON it produces; toJson and fromJson both use
	 * it.
	 */
	private static final Gson GSON = new Gson();

	/**
	 * Extras key under which fromBundle and fromIntent expect the JSON string made by toJson.
	 */
	public static final String TAG = "com.eldatec.libs.notifications.extra.notification_info";

	/**
	 * The only identity of a notification: equals, hashCode and toString use it, and
	 * NotificationState.removeSchedule matches on it through equals.
	 */
	private String code;
	/**
	 * Resource id where zero means unset; prepareForDisplay then takes the config's default icon,
	 * and hasRequiredElements fails while it stays zero.
	 */
	private int smallIcon;
	private int largeIcon;
	private Integer bigPicture;
	private String bigPictureUrl;
	private Integer colorArgb;
	/**
	 * Boxed so null can mean "not set"; prepareForDisplay only takes config values for fields that
	 * are still null.
	 */
	private Integer lightColorArgb;
	private Integer lightOnMs;
	private Integer lightOffMs;
	private Boolean soundEnabled;
	private String title;
	private String text;
	private String ticker;
	private String bigPictureText;
	private String bigPictureTitle;
	private String targetActivity;
	/**
	 * True until withTargetActivity stores an activity class, which sets it to false.
	 */
	private boolean targetMain = true;
	private boolean autoCancel = true;
	private int priority = 0;
	private int visibility = 0;
	private String group;
	private CustomNotification customNotification;
	/**
	 * Transient, so it is not written to JSON; an object built by Gson through the default
	 * constructor starts with an empty list, so isTimestamped is false after a JSON copy.
	 */
	private transient List<Long> delayInMillis = new ArrayList<>();
	private Map<String, String> analyticsData;
	private String appVersion;
	/**
	 * Null means unset, which shouldWakeUp reads as true.
	 */
	private Boolean wakeUp;
	private long[] vibrationPattern;

	// region Serializable helpers
	private String smallIcon_name;
	/**
	 * Filled by prepareForSerialization and read by repairAfterSerialization, so each icon id is
	 * rebuilt from its name, type and package instead of being carried only as a raw int.
	 */
	private String smallIcon_defType;
	private String smallIcon_defPackage;

	private String largeIcon_name;
	private String largeIcon_defType;
	private String largeIcon_defPackage;

	private String bigPicture_name;
	private String bigPicture_defType;
	private String bigPicture_defPackage;
	// endregion

	private transient String[] randomTexts;

	/**
	 * Package-private accessors only; nothing in this class sets it.
	 */
	private Long schedule;
	private Map<String, Object> extras;
	private boolean remote;
	private String channelID;

	public String getCode() {
		return code;
	}

	public NotificationInfo withCode(String code) {
		this.code = code;

		return this;
	}

	public int getSmallIcon() {
		return smallIcon;
	}

	public NotificationInfo withSmallIcon(int smallIcon) {
		this.smallIcon = smallIcon;

		return this;
	}

	public int getLargeIcon() {
		return largeIcon;
	}

	public NotificationInfo withLargeIcon(int largeIcon) {
		this.largeIcon = largeIcon;

		return this;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * Example: 5 becomes min(2, max(-2, 5)) = 2, and -7 becomes -2.
	 */
	public NotificationInfo withPriority(int priority) {
		// clamped to the notification priority range [-2, 2]
		this.priority = Math.min(NotificationCompat.PRIORITY_MAX, Math.max(NotificationCompat.PRIORITY_MIN, priority));

		return this;
	}

	public int getVisibility() {
		return visibility;
	}

	/**
	 * Example: 3 becomes min(1, max(-1, 3)) = 1.
	 */
	public NotificationInfo withVisibility(int visibility) {
		// clamped to the notification visibility range [-1, 1]
		this.visibility = Math.min(NotificationCompat.VISIBILITY_PUBLIC, Math.max(NotificationCompat.VISIBILITY_SECRET, visibility));

		return this;
	}

	public boolean isAutoCancel() {
		return autoCancel;
	}

	public NotificationInfo withAutoCancel(boolean autoCancel) {
		this.autoCancel = autoCancel;

		return this;
	}

	public boolean isTargetMain() {
		return targetMain;
	}

	public NotificationInfo withTargetMain(boolean targetMain) {
		this.targetMain = targetMain;

		return this;
	}

	public Integer getBigPicture() {
		return bigPicture;
	}

	public NotificationInfo withBigPicture(Integer bigPicture) {
		this.bigPicture = bigPicture;

		return this;
	}

	public String getBigPictureUrl() {
		return bigPictureUrl;
	}

	public NotificationInfo withBigPictureUrl(String bigPictureUrl) {
		this.bigPictureUrl = bigPictureUrl;

		return this;
	}

	public Integer getColorArgb() {
		return colorArgb;
	}

	public NotificationInfo withColorArgb(Integer colorArgb) {
		this.colorArgb = colorArgb;

		return this;
	}

	/**
	 * A null value reads as 0 here and in the two getters below.
	 */
	public int getLightColorArgb() {
		return lightColorArgb == null ? 0 : lightColorArgb;
	}

	public int getLightOnMs() {
		return lightOnMs == null ? 0 : lightOnMs;
	}

	public int getLightOffMs() {
		return lightOffMs == null ? 0 : lightOffMs;
	}

	/**
	 * Sets all three at once, nulls included; prepareForDisplay passes the current values back for
	 * the two it is not filling.
	 */
	public NotificationInfo withLights(Integer lightColorArgb, Integer lightOnMs, Integer lightOffMs) {
		this.lightColorArgb = lightColorArgb;
		this.lightOnMs = lightOnMs;
		this.lightOffMs = lightOffMs;

		return this;
	}

	/**
	 * Keeps the given array itself, so later changes to that array show through.
	 */
	public NotificationInfo withVibration(long... vibrationPattern) {
		this.vibrationPattern = vibrationPattern;

		return this;
	}

	public long[] getVibrationPattern() {
		return vibrationPattern;
	}

	public NotificationInfo withDefaultSound(boolean enabled) {
		this.soundEnabled = enabled;

		return this;
	}

	/**
	 * Unset reads as false, unlike wakeUp, where unset reads as true.
	 */
	public boolean isSoundEnabled() {
		return Boolean.TRUE.equals(soundEnabled);
	}

	public String getTitle() {
		return title;
	}

	public NotificationInfo withTitle(String title) {
		this.title = title;

		return this;
	}

	public String getBigPictureTitle() {
		return bigPictureTitle;
	}

	public NotificationInfo withBigPictureTitle(String bigPictureTitle) {
		this.bigPictureTitle = bigPictureTitle;

		return this;
	}

	public String getText() {
		return text;
	}

	public NotificationInfo withText(String text) {
		this.text = text;

		return this;
	}
	
	public String getTicker() {
		return ticker;
	}

	public NotificationInfo withTicker(String ticker) {
		this.ticker = ticker;

		return this;
	}

	public String getBigPictureText() {
		return bigPictureText;
	}

	public NotificationInfo withBigPictureText(String bigPictureText) {
		this.bigPictureText = bigPictureText;

		return this;
	}

	public String getTargetActivity() {
		return targetActivity;
	}

	/**
	 * Stores only the class name, so the target survives JSON, and turns off targetMain.
	 */
	public NotificationInfo withTargetActivity(Class<? extends Activity> targetActivityCls) {
		this.targetActivity = targetActivityCls.getName();
		this.targetMain = false;

		return this;
	}

	public String getGroup() {
		return group;
	}

	public NotificationInfo withGroup(String group) {
		this.group = group;

		return this;
	}

	/**
	 * Returns the live list, so changes made by the caller change this object.
	 */
	public List<Long> getDelayInMillis() {
		return delayInMillis;
	}

	public CustomNotification getCustomNotification() {
		return customNotification;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public Map<String, String> getAnalyticsData() {
		return analyticsData;
	}

	public boolean hasAnalyticsData() {
		return analyticsData != null;
	}

	/**
	 * Defines (in milliseconds) how long to wait since its publication until the notification should be fired. This also
	 * means that the notification should not be shown immediately.
	 * 
	 * @param delays Durations to wait after publishing
	 */
	public NotificationInfo withDelayInMillis(long... delays) {
		// Replaces rather than appends; calling with no values empties the list, and isTimestamped
		// becomes false.
		delayInMillis.clear();
		
		for (long delayMs : delays) {
			delayInMillis.add(delayMs);
		}

		return this;
	}

	/**
	 * Defines (in seconds) how long to wait since its publication until the notification should be fired. This also
	 * means that the notification should not be shown immediately.
	 * 
	 * @param delays Durations to wait after publishing
	 */
	public NotificationInfo withDelayInSeconds(long... delays) {
		delayInMillis.clear();
		
		for (long delay : delays) {
			// TimeUnit saturates at Long.MAX_VALUE instead of overflowing; for example 90 seconds
			// is stored as 90,000 ms.
			delayInMillis.add(TimeUnit.SECONDS.toMillis(delay));
		}

		return this;
	}

	/**
	 * Defines (in hours) how long to wait since its publication until the notification should be fired. This also
	 * means that the notification should not be shown immediately.
	 * 
	 * @param delays Durations to wait after publishing
	 */
	public NotificationInfo withDelayInHours(long... delays) {
		delayInMillis.clear();
		
		for (long delay : delays) {
			// Example: 2 hours is stored as 7,200,000 ms.
			delayInMillis.add(TimeUnit.HOURS.toMillis(delay));
		}

		return this;
	}

	/**
	 * Defines (in days) how long to wait since its publication until the notification should be fired. This also
	 * means that the notification should not be shown immediately.
	 * 
	 * @param delays Durations to wait after publishing
	 */
	public NotificationInfo withDelayInDays(int... delays) {
		delayInMillis.clear();
		
		for (int delay : delays) {
			// Each int day count is widened to long milliseconds; for example 2 days is
			// 172,800,000 ms.
			delayInMillis.add(TimeUnit.DAYS.toMillis(delay));
		}

		return this;
	}

	public String[] getRandomTexts() {
		return randomTexts;
	}

	/**
	 * Transient, so it is not in the JSON; it takes effect only in prepareForDisplay, which
	 * replaces text with one entry.
	 */
	public NotificationInfo withRandomTexts(String[] randomTexts) {
		this.randomTexts = randomTexts;

		return this;
	}

	/**
	 * A failing call, such as an id of 0 that Resources cannot resolve or a null bigPicture that
	 * fails when unboxed, is swallowed and skips the rest of that icon's three names.
	 */
	private void prepareForSerialization(Context context) {
		Resources res = context.getResources();

		try {
			smallIcon_name = res.getResourceEntryName(smallIcon);
			smallIcon_defType = res.getResourceTypeName(smallIcon);
			smallIcon_defPackage = res.getResourcePackageName(smallIcon);
		} catch(Exception e) { }

		try {
			largeIcon_name = res.getResourceEntryName(largeIcon);
			largeIcon_defType = res.getResourceTypeName(largeIcon);
			largeIcon_defPackage = res.getResourcePackageName(largeIcon);
		} catch(Exception e) { }

		try {
			bigPicture_name = res.getResourceEntryName(bigPicture);
			bigPicture_defType = res.getResourceTypeName(bigPicture);
			bigPicture_defPackage = res.getResourcePackageName(bigPicture);
		} catch(Exception e) { }
	}

	/**
	 * getIdentifier returns 0 when nothing matches, so bigPicture can come back as 0 rather than
	 * null; an exception leaves the field as it was deserialized.
	 */
	private void repairAfterSerialization(Context context) {
		Resources res = context.getResources();

		try {
			smallIcon = res.getIdentifier(smallIcon_name, smallIcon_defType, smallIcon_defPackage);
		} catch(Exception e) { }

		try {
			largeIcon = res.getIdentifier(largeIcon_name, largeIcon_defType, largeIcon_defPackage);
		} catch(Exception e) { }

		try {
			bigPicture = res.getIdentifier(bigPicture_name, bigPicture_defType, bigPicture_defPackage);
		} catch(Exception e) { }
	}

	/**
	 * The state is persisted on both paths; with no config, none of the defaults or random texts
	 * below are applied.
	 */
	public void prepareForDisplay(Context context, NotificationState notifState) {
		NotificationConfig config = notifState.getConfig();

		if(config == null) {
			NotificationStatePersistence.INSTANCE.save(context, notifState);
			return;
		}

		// Each default is applied only where this object still holds its unset value, so values
		// set by the caller win over config.
		if(smallIcon == 0 && config.getDefaultIcon() != null) {
			withSmallIcon(config.getDefaultIcon());
		}

		if(title == null && config.getDefaultTitle() != null) {
			withTitle(config.getDefaultTitle());
		}

		if(randomTexts != null && randomTexts.length > 0) {
			// Math.random() is in [0, 1), so with 3 texts the product is in [0, 3) and truncates
			// to 0, 1 or 2; the pick replaces any text already set.
			int rndIdx = (int) (Math.random() * randomTexts.length);
			withText(randomTexts[rndIdx]);
		}

		if(vibrationPattern == null && config.getVibrationPattern() != null) {
			withVibration(config.getVibrationPattern());
		}

		if(wakeUp == null && config.getWakeUp() != null) {
			withWakeUp(config.getWakeUp());
		}

		if(soundEnabled == null && config.isSoundEnabled() != null) {
			withDefaultSound(config.isSoundEnabled());
		}

		// Each light value is filled on its own, passing the other two unchanged; e.g. with only
		// the colour unset, the config colour joins this object's own on and off times.
		if(lightColorArgb == null && config.getLightColorArgb() != null) {
			withLights(config.getLightColorArgb(), lightOnMs, lightOffMs);
		}

		if(lightOnMs == null && config.getLightOnMs() != null) {
			withLights(lightColorArgb, config.getLightOnMs(), lightOffMs);
		}

		if(lightOffMs == null && config.getLightOffMs() != null) {
			withLights(lightColorArgb, lightOnMs, config.getLightOffMs());
		}

		if(channelID == null && config.getChannelID() != null) {
			withChannel(config.getChannelID());
		}

		NotificationStatePersistence.INSTANCE.save(context, notifState);
	}

	public boolean isRemote() {
		return remote;
	}

	public NotificationInfo withRemote(boolean remote) {
		this.remote = remote;

		return this;
	}

	public boolean shouldWakeUp() {
		// True when unset, false only if wake-up was explicitly turned off.
		return wakeUp == null || wakeUp;
	}

	public NotificationInfo withWakeUp(boolean wakeUp) {
		this.wakeUp = wakeUp;

		return this;
	}

	public Map<String, Object> getExtras() {
		return extras;
	}

	/**
	 * True for a key that is present even if its value is null.
	 */
	public boolean hasExtra(String key) {
		return extras != null && extras.containsKey(key);
	}

	/**
	 * Each typed getExtra returns the default when there are no extras, the key is missing or the
	 * value has the wrong type.
	 */
	public boolean getExtra(String key, boolean defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		return value instanceof Boolean ? (boolean)value : defaultValue;
	}

	public int getExtra(String key, int defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		// Any Number is accepted, so a value that a JSON round trip turned into the Double 5.0
		// still gives 5; a fraction is truncated, e.g. 2.7 gives 2.
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getExtra(String key, long defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}

	public float getExtra(String key, float defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		return value instanceof Number ? ((Number)value).floatValue() : defaultValue;
	}

	public double getExtra(String key, double defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		return value instanceof Number ? ((Number)value).doubleValue() : defaultValue;
	}

	public String getExtra(String key, String defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		return value instanceof String ? (String)value : defaultValue;
	}

	public Object getExtra(String key, Object defaultValue) {
		if(extras == null)
			return defaultValue;

		Object value = extras.get(key);

		// Also falls back to the default when the key maps to null.
		return value != null ? value : defaultValue;
	}

	/**
	 * Keeps the caller's map itself rather than a copy.
	 */
	public NotificationInfo withExtras(Map<String, Object> extras) {
		this.extras = extras;

		return this;
	}

	public NotificationInfo withExtra(String key, Object value) {
		// The map is created on first use, so extras stays null until something is added.
		if(extras == null) {
			extras = new HashMap<>();
		}

		extras.put(key, value);

		return this;
	}

	public NotificationInfo withCustomNotification(CustomNotification customNotification) {
		this.customNotification = customNotification;

		return this;
	}

	public NotificationInfo withAppVersion(String appVersion) {
		this.appVersion = appVersion;

		return this;
	}

	public NotificationInfo withAnalyticsData(Map<String, String> analyticsData) {
		this.analyticsData = analyticsData;

		return this;
	}

	/**
	 * True as soon as at least one delay has been set.
	 */
	public boolean isTimestamped() {
		return !this.delayInMillis.isEmpty();
	}

	Long getSchedule() {
		return schedule;
	}

	void setSchedule(Long schedule) {
		this.schedule = schedule;
	}

	public String getChannelID() {
		return channelID;
	}

	public NotificationInfo withChannel(String channelID) {
		this.channelID = channelID;

		return this;
	}

	/**
	 * Needs a non-zero small icon plus either a non-empty title and text or, with a custom
	 * notification, that object's own check; prepareForDisplay can fill the icon and title, so the
	 * result can change after it runs.
	 */
	public boolean hasRequiredElements() {
		return smallIcon != 0 &&
			(customNotification == null ? (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(text)) : customNotification.hasRequiredElements());
	}

	/**
	 * Compares only the codes; the code must be non-null on this object, and hashCode needs the
	 * same.
	 */
	public boolean equals(Object that) {
		if(this == that) return true;
		if(that == null || this.getClass() != that.getClass()) return false;

		NotificationInfo other = (NotificationInfo)that;
		return this.getCode().equals(other.getCode());
	}

	public int hashCode() {
		return this.getCode().hashCode();
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "%s[id=%s]", NotificationInfo.class.getSimpleName(), getCode());
	}

	/**
	 * Changes this object by filling the icon name fields before Gson writes it.
	 */
	public String toJson(Context context) {
		prepareForSerialization(context);
		return GSON.toJson(this);
	}

	public static NotificationInfo fromJson(String jsonStr, Context context) {
		// A null or empty string gives null without parsing; otherwise the icon ids are looked up
		// again from the stored names.
		NotificationInfo info = TextUtils.isEmpty(jsonStr) ? null : GSON.fromJson(jsonStr, NotificationInfo.class);

		if(info != null) {
			info.repairAfterSerialization(context);
		}

		return info;
	}

	public static NotificationInfo fromBundle(Bundle extras, Context context) {
		// When the TAG extra is missing, getString gives null and fromJson returns null.
		return extras == null ? null : fromJson(extras.getString(TAG), context);
	}

	public static NotificationInfo fromIntent(Intent intent, Context context) {
		return intent == null ? null : fromBundle(intent.getExtras(), context);
	}
}
