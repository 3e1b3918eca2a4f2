package com.eldatec.libs.notifications;

import java.util.ArrayList;
import java.util.List;

/**
 * A notification drawn from the app's own layout, with the values set on its views.
 */
public class CustomNotification {
	private final String packageName;
	private final int remoteViewId;
	/**
	 * Kept in the order added. getProperties returns this same list, so changes made through it
	 * show here.
	 */
	private final List<NotificationProperty> properties = new ArrayList<>();

	public CustomNotification(String packageName, int remoteViewId) {
		this.packageName = packageName;
		this.remoteViewId = remoteViewId;
	}

	/**
	 * Returns itself for chaining; several properties on one view are all kept.
	 */
	public CustomNotification addProperty(NotificationProperty property) {
		this.properties.add(property);
		return this;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public int getRemoteViewId() {
		return this.remoteViewId;
	}

	/**
	 * No caller gives an expanded layout, so there is none.
	 */
	public int getBigRemoteViewId() {
		return 0;
	}

	public List<NotificationProperty> getProperties() {
		return this.properties;
	}
}
