/*
 * Creates analytics events for a notification being shown, opened or dismissed. The three
 * factories differ only in the event name. Each factory first copies the info's analytics data
 * into params and then adds Id, Message, When and Remote, so those four keys always hold these
 * values even if the analytics data used the same names.
 */
package com.eldatec.libs.notifications;

import android.support.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

class NotificationEvent {
	/**
	 * Created lazily on the first getWhen call and shared by all later calls.
	 */
	static SimpleDateFormat dateFormat = null;
	private String name;
	private Map<String, String> params = new HashMap<>();

	String getName() {
		return this.name;
	}

	Map<String, String> getParams() {
		return this.params;
	}

	@Override
	public String toString() {
		return "NotificationEvent[name='" + this.name + ", params=" + this.params + ']';
	}

	static NotificationEvent forDisplayEvent(@NonNull NotificationInfo notificationInfo) {
		NotificationEvent notificationEvent = new NotificationEvent();
		notificationEvent.name = "NotificationReceived";
		addAnalyticsDataToEvent(notificationEvent, notificationInfo);
		// Because this put comes after the analytics copy, an analytics entry named "Id" is
		// overwritten; the same holds for the next three keys.
		notificationEvent.params.put("Id", notificationInfo.getCode());
		// Title and text are joined with " - ", for example "Hi" and "Go" become "Hi - Go"; a null
		// part appears as the text "null".
		notificationEvent.params.put("Message", notificationInfo.getTitle() + " - " + notificationInfo.getText());
		notificationEvent.params.put("When", getWhen());
		notificationEvent.params.put("Remote", String.valueOf(notificationInfo.isRemote()));
		return notificationEvent;
	}

	static NotificationEvent forOpenEvent(@NonNull NotificationInfo notificationInfo) {
		NotificationEvent notificationEvent = new NotificationEvent();
		notificationEvent.name = "NotificationAccepted";
		addAnalyticsDataToEvent(notificationEvent, notificationInfo);
		notificationEvent.params.put("Id", notificationInfo.getCode());
		notificationEvent.params.put("Message", notificationInfo.getTitle() + " - " + notificationInfo.getText());
		notificationEvent.params.put("When", getWhen());
		notificationEvent.params.put("Remote", String.valueOf(notificationInfo.isRemote()));
		return notificationEvent;
	}

	static NotificationEvent forDismissEvent(@NonNull NotificationInfo notificationInfo) {
		NotificationEvent notificationEvent = new NotificationEvent();
		notificationEvent.name = "NotificationDismissed";
		addAnalyticsDataToEvent(notificationEvent, notificationInfo);
		notificationEvent.params.put("Id", notificationInfo.getCode());
		notificationEvent.params.put("Message", notificationInfo.getTitle() + " - " + notificationInfo.getText());
		notificationEvent.params.put("When", getWhen());
		notificationEvent.params.put("Remote", String.valueOf(notificationInfo.isRemote()));
		return notificationEvent;
	}

	private static void addAnalyticsDataToEvent(@NonNull NotificationEvent notificationEvent, @NonNull NotificationInfo notificationInfo) {
		// When the info reports no analytics data, the event carries only the four fixed keys.
		if (notificationInfo.hasAnalyticsData()) {
			for (Map.Entry<String, String> entry : notificationInfo.getAnalyticsData().entrySet()) {
				notificationEvent.params.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Returns the current time on a 24-hour clock in GMT, formatted with the US locale so digits
	 * and separators do not vary with the device locale.
	 */
	private static String getWhen() {
		if (dateFormat == null) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		return dateFormat.format(new Date());
	}
}
