/*
 * Decodes the NotificationInfo an intent carries before looking at its action, so an intent
 * without one is logged and dropped whatever its action. A display alarm is passed to
 * NotificationDisplayService and then tracked. An open is tracked and then launches the app. A
 * dismiss is only tracked.
 */
package com.eldatec.libs.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldatec.libs.core.Logger;

/**
 * Receives a notification's scheduled display, and its opening and dismissal, and reports each
 * through the analytics.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	static final String ACTION_OPEN = "com.eldatec.libs.notifications.action.OPEN";
	static final String ACTION_DISMISS = "com.eldatec.libs.notifications.action.DISMISS";

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationInfo info = NotificationInfo.fromIntent(intent, context);
		if (info == null) {
			Logger.warn(this, "No notification in %s", intent);
			return;
		}
		// String.valueOf turns a null action into the text "null", so the switch on a String
		// cannot throw and falls to the default branch.
		String action = String.valueOf(intent.getAction());
		switch (action) {
			case NotificationManager.ACTION_DISPLAY:
				NotificationDisplayService.enqueueWork(context, intent);
				NotificationManager.track(NotificationEvent.forDisplayEvent(info));
				break;
			case ACTION_OPEN:
				NotificationManager.track(NotificationEvent.forOpenEvent(info));
				Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
				if (launch != null) {
					// A receiver's context is not an activity, so the launch needs a new task.
					launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(launch);
				}
				break;
			case ACTION_DISMISS:
				NotificationManager.track(NotificationEvent.forDismissEvent(info));
				break;
			default:
				Logger.warn(this, "Unknown action %s", action);
				break;
		}
	}
}
