package com.eldatec.libs.notifications;

/**
 * One value set on one view of a custom notification's layout. It travels as JSON, so numbers
 * come back as Double.
 */
public class NotificationProperty {
	private final PropertyType type;
	private final int viewId;
	/**
	 * Text is a String, and color and resource are Integers. Readers taking a number must accept
	 * Double too.
	 */
	private final Object data;

	/**
	 * Private, so each type comes only with the kind of data its factory takes.
	 */
	private NotificationProperty(PropertyType type, int viewId, Object data) {
		this.type = type;
		this.viewId = viewId;
		this.data = data;
	}

	public static NotificationProperty text(int viewId, String text) {
		return new NotificationProperty(PropertyType.SET_TEXT, viewId, text);
	}

	public static NotificationProperty textColor(int viewId, int color) {
		return new NotificationProperty(PropertyType.SET_TEXT_COLOR, viewId, color);
	}

	public static NotificationProperty imageViewResource(int viewId, int resource) {
		return new NotificationProperty(PropertyType.IMAGE_VIEW_RESOURCE, viewId, resource);
	}

	public PropertyType getType() {
		return this.type;
	}

	public int getViewId() {
		return this.viewId;
	}

	public Object getData() {
		return this.data;
	}
}
