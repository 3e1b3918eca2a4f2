/*
 * Holds one notification's content and display options, set through the chained with… methods and
 * read through the getters. Gson serializes it and builds it back through the no-argument
 * constructor, so field initializers hold for any field the JSON lacks. Before sending, the
 * manager fills the title and icon from the config with withDefaults. Both toJson and fromIntent
 * then put in the app icon if the small icon is still 0.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.Map;

/**
 * One notification: what it shows and how. It travels between the manager, the receiver and the
 * display service as JSON in an intent extra. Its id comes from its code, so a later notification
 * with the same code replaces the earlier one.
 */
public class NotificationInfo {
	/**
	 * toJson writes the JSON that the manager stores under this key, and fromIntent reads it back.
	 */
	static final String EXTRA_NOTIFICATION_INFO = "com.eldatec.libs.notifications.extra.notification_info";
	/**
	 * Gson instances are thread-safe, so one shared instance serves every intent.
	 */
	private static final Gson GSON = new Gson();

	private String code;
	private String title;
	private String text;
	private String ticker;
	private int delayInSeconds;
	private String channelId;
	private int smallIcon;
	private int largeIcon;
	/**
	 * These two fields are boxed so that null means unset, whereas the int fields use 0 for unset.
	 */
	private Integer colorArgb;
	private Integer bigPicture;
	private String bigPictureUrl;
	private String bigPictureTitle;
	private String bigPictureText;
	private CustomNotification customNotification;
	/**
	 * Gson runs these initializers too, so a decoded notification whose JSON omits these fields
	 * gets default priority, private visibility, auto-cancel and sound.
	 */
	private int priority = NotificationCompat.PRIORITY_DEFAULT;
	private int visibility = NotificationCompat.VISIBILITY_PRIVATE;
	private boolean autoCancel = true;
	private boolean soundEnabled = true;
	private boolean wakeUp;
	private int lightColorArgb;
	private int lightOnMs;
	private int lightOffMs;
	private long[] vibrationPattern;
	private String group;
	/**
	 * NotificationManager reads this to choose between the local switch and the push switch.
	 */
	private boolean remote;
	private Map<String, String> analyticsData;

	public NotificationInfo withCode(String code) {
		this.code = code;
		return this;
	}

	public NotificationInfo withTitle(String title) {
		this.title = title;
		return this;
	}

	public NotificationInfo withText(String text) {
		this.text = text;
		return this;
	}

	public NotificationInfo withDelayInSeconds(int delayInSeconds) {
		this.delayInSeconds = delayInSeconds;
		return this;
	}

	public NotificationInfo withBigPicture(int bigPicture) {
		this.bigPicture = bigPicture;
		return this;
	}

	public NotificationInfo withBigPictureUrl(String bigPictureUrl) {
		this.bigPictureUrl = bigPictureUrl;
		return this;
	}

	public NotificationInfo withBigPictureTitle(String bigPictureTitle) {
		this.bigPictureTitle = bigPictureTitle;
		return this;
	}

	public NotificationInfo withBigPictureText(String bigPictureText) {
		this.bigPictureText = bigPictureText;
		return this;
	}

	public NotificationInfo withCustomNotification(CustomNotification customNotification) {
		this.customNotification = customNotification;
		return this;
	}

	public NotificationInfo withChannel(String channelId) {
		this.channelId = channelId;
		return this;
	}

	/**
	 * Fills what the game left unset from the notifications' defaults.
	 */
	void withDefaults(NotificationConfig config) {
		// This runs before toJson's app-icon fallback, so a nonzero config icon wins. A config
		// icon of 0 leaves the field for withAppIconIfNone to fill.
		if (this.smallIcon == 0) {
			this.smallIcon = config.getDefaultIcon();
		}
		if (this.title == null) {
			// Only a null title is replaced. An empty title stays as the game set it.
			this.title = config.getGcmAppName();
		}
	}

	/**
	 * The info an intent carries, or null when it carries none.
	 */
	public static NotificationInfo fromIntent(Intent intent, Context context) {
		// A null intent, a missing extra and an empty extra all give null, which the receiver logs
		// and drops.
		String json = intent == null ? null : intent.getStringExtra(EXTRA_NOTIFICATION_INFO);
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		return GSON.fromJson(json, NotificationInfo.class).withAppIconIfNone(context);
	}

	public String toJson(Context context) {
		// This changes the object before serializing it, so after toJson the small icon stays set
		// to the app icon.
		return GSON.toJson(withAppIconIfNone(context));
	}

	private NotificationInfo withAppIconIfNone(Context context) {
		if (this.smallIcon == 0) {
			this.smallIcon = context.getApplicationInfo().icon;
		}
		return this;
	}

	/**
	 * A code to identify it, an icon, and something to show.
	 */
	public boolean hasRequiredElements() {
		// All three conditions must hold. A code, an icon and only a custom layout pass. A code
		// and an icon with empty text and no layout fail.
		return !TextUtils.isEmpty(this.code) && this.smallIcon != 0
				&& (this.customNotification != null || !TextUtils.isEmpty(this.text));
	}

	public int getId() {
		// String.hashCode is the same on every run, so equal codes give the same id after a
		// restart. A null code gives 0.
		return this.code == null ? 0 : this.code.hashCode();
	}

	public String getCode() {
		return this.code;
	}

	public String getTitle() {
		return this.title;
	}

	public String getText() {
		return this.text;
	}

	public String getTicker() {
		return this.ticker;
	}

	public int getDelayInSeconds() {
		return this.delayInSeconds;
	}

	public String getChannelID() {
		return this.channelId;
	}

	public int getSmallIcon() {
		return this.smallIcon;
	}

	public int getLargeIcon() {
		return this.largeIcon;
	}

	public Integer getColorArgb() {
		return this.colorArgb;
	}

	public Integer getBigPicture() {
		return this.bigPicture;
	}

	public String getBigPictureUrl() {
		return this.bigPictureUrl;
	}

	public String getBigPictureTitle() {
		return this.bigPictureTitle;
	}

	public String getBigPictureText() {
		return this.bigPictureText;
	}

	public CustomNotification getCustomNotification() {
		return this.customNotification;
	}

	public int getPriority() {
		return this.priority;
	}

	public int getVisibility() {
		return this.visibility;
	}

	public boolean isAutoCancel() {
		return this.autoCancel;
	}

	public boolean isSoundEnabled() {
		return this.soundEnabled;
	}

	public boolean shouldWakeUp() {
		return this.wakeUp;
	}

	public int getLightColorArgb() {
		return this.lightColorArgb;
	}

	public int getLightOnMs() {
		return this.lightOnMs;
	}

	public int getLightOffMs() {
		return this.lightOffMs;
	}

	public long[] getVibrationPattern() {
		return this.vibrationPattern;
	}

	public String getGroup() {
		return this.group;
	}

	/**
	 * Whether it arrived by push rather than from the game.
	 */
	public boolean isRemote() {
		return this.remote;
	}

	public boolean hasAnalyticsData() {
		// A null map and an empty map both count as no data.
		return this.analyticsData != null && !this.analyticsData.isEmpty();
	}

	public Map<String, String> getAnalyticsData() {
		return this.analyticsData;
	}

	@Override
	public String toString() {
		// Unlike toJson, this leaves a 0 small icon unfilled, so it shows the fields as they
		// stand.
		return GSON.toJson(this);
	}
}
