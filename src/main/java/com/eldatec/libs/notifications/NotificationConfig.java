package com.eldatec.libs.notifications;

/**
 * The notifications' defaults; the remote config's switches override enabled and remoteEnabled.
 */
public class NotificationConfig {
	/**
	 * Every field starts false, zero or null, so a config given to the manager has both switches
	 * off unless set.
	 */
	private boolean enabled;
	private boolean remoteEnabled;
	/**
	 * Zero means no default; a notification left without an icon then gets the app's icon.
	 */
	private int defaultIcon;
	private String gcmProjectNumber;
	private String gcmAppName;

	/** Whether local notifications are shown. */
	public NotificationConfig setEnabled(boolean enabled) {
		this.enabled = enabled;
		return this;
	}

	/** Whether notifications that arrived by push are shown. */
	public NotificationConfig setRemoteEnabled(boolean remoteEnabled) {
		this.remoteEnabled = remoteEnabled;
		return this;
	}

	/** The small icon of a notification that gives none. */
	public NotificationConfig setDefaultIcon(int defaultIcon) {
		this.defaultIcon = defaultIcon;
		return this;
	}

	/** The sender id the push service knows the game by. */
	public NotificationConfig setGcmProjectNumber(String gcmProjectNumber) {
		this.gcmProjectNumber = gcmProjectNumber;
		return this;
	}

	/**
	 * Used as the title of a notification that has none.
	 */
	public NotificationConfig setGcmAppName(String gcmAppName) {
		this.gcmAppName = gcmAppName;
		return this;
	}

	boolean isEnabled() {
		return this.enabled;
	}

	boolean isRemoteEnabled() {
		return this.remoteEnabled;
	}

	int getDefaultIcon() {
		return this.defaultIcon;
	}

	String getGcmProjectNumber() {
		return this.gcmProjectNumber;
	}

	String getGcmAppName() {
		return this.gcmAppName;
	}
}
