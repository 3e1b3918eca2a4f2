package com.eldatec.libs.notifications;

/**
 * What a custom notification property sets on its view.
 */
public enum PropertyType {
	/**
	 * Gson writes constants by name, so renaming one breaks notifications already scheduled as
	 * JSON.
	 */
	SET_TEXT,
	SET_TEXT_SIZE,
	SET_TEXT_COLOR,
	IMAGE_VIEW_RESOURCE,
	IMAGE_VIEW_URL
}
