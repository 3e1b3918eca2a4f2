/*
 * Builds notifications from queued Intents on the JobIntentService worker thread and posts them.
 * The path is enqueueWork, then onHandleWork, which rebuilds a NotificationInfo from the Intent
 * and calls build. On Android O and later, build first makes sure a channel exists. It then picks
 * either the default builder or the custom RemoteViews builder, and showNotification posts the
 * result and sets the launcher badge. Both builders attach open and dismiss PendingIntents that
 * carry the info as JSON to NotificationBroadcastReceiver. Image downloads happen synchronously on
 * the worker thread.
 */
package com.eldatec.libs.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.eldatec.libs.core.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class NotificationDisplayService extends JobIntentService {
	/**
	 * Fallback channel id, used when the info has no channel or names a channel that was never
	 * created.
	 */
	static final String CHANNEL_ID = "GENERAL_GAME_NOTIFICATIONS";
	static final int JOB_ID = 1001;

	/**
	 * All work for this service must share one job id.
	 */
	static void enqueueWork(Context context, Intent intent) {
		JobIntentService.enqueueWork(context, NotificationDisplayService.class, JOB_ID, intent);
	}

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		NotificationInfo notificationInfo = NotificationInfo.fromIntent(intent, this);
		Notification notification = build(notificationInfo);
		// A null result means the info was null or missing required elements, so nothing is posted
		// and no badge is set.
		if (notification == null) {
			return;
		}
		if (notificationInfo.shouldWakeUp()) {
			// Screen-dim wake lock that turns the screen on and keeps it on briefly after release
			PowerManager.WakeLock wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NotificationWL");
			try {
				wakeLock.acquire();
				// The return inside the try stops the notification from being posted a second time
				// below; the finally block releases the lock only after notify has returned.
				showNotification(notificationInfo.getId(), notification);
				return;
			} finally {
				wakeLock.release();
			}
		}
		showNotification(notificationInfo.getId(), notification);
	}

	private void showNotification(int id, Notification notification) {
		NotificationManagerCompat.from(this).notify(id, notification);
		// The badge is set to 1 on every post, not incremented, so several notifications still
		// show a count of 1.
		ShortcutBadger.applyCount(this, 1);
	}

	@Nullable
	@WorkerThread
	private Notification build(NotificationInfo notificationInfo) {
		if (notificationInfo == null || !notificationInfo.hasRequiredElements()) {
			Logger.warn(this, "Couldn't build notification: missing required elements; info=%s", notificationInfo);
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel notificationChannel = null;
			// If the requested channel does not exist, the info is redirected to CHANNEL_ID so the
			// builder uses it. notificationChannel stays null, so the default channel is created
			// below. For example, channel "X" is unknown, withChannel(CHANNEL_ID) is called, and
			// the default channel is registered.
			if (!(notificationManager == null || notificationInfo.getChannelID() == null)) {
				notificationChannel = notificationManager.getNotificationChannel(notificationInfo.getChannelID());
				if (notificationChannel == null) {
					Logger.warn(this, "Channel (%s) was not created. Using default", notificationInfo.getChannelID());
					notificationInfo.withChannel(CHANNEL_ID);
				}
			}
			// Also reached when the info's channel id is null or the manager is unavailable, so
			// the default channel is registered before any builder refers to it.
			if (notificationChannel == null) {
				NotificationChannel defaultChannel = new NotificationChannel(CHANNEL_ID, "General Notifications", android.app.NotificationManager.IMPORTANCE_DEFAULT);
				defaultChannel.setDescription("General game notifications");
				if (notificationManager != null) {
					notificationManager.createNotificationChannel(defaultChannel);
				}
			}
		}
		// A custom layout takes precedence; the title, text and big-picture fields are only used
		// when there is no custom notification.
		return (notificationInfo.getCustomNotification() == null ? buildFromDefaultNotification(notificationInfo) : buildFromCustomNotification(notificationInfo)).build();
	}

	private NotificationCompat.Builder buildFromDefaultNotification(NotificationInfo notificationInfo) {
		// Sound is the default notification ringtone only when enabled; passing null leaves the
		// notification without sound.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationInfo.getChannelID() == null ? CHANNEL_ID : notificationInfo.getChannelID()).setSmallIcon(notificationInfo.getSmallIcon()).setContentTitle(notificationInfo.getTitle()).setContentText(notificationInfo.getText()).setContentIntent(createOpenIntent(notificationInfo)).setDeleteIntent(createDismissIntent(notificationInfo)).setTicker(notificationInfo.getTicker()).setPriority(notificationInfo.getPriority()).setVisibility(notificationInfo.getVisibility()).setAutoCancel(notificationInfo.isAutoCancel()).setLights(notificationInfo.getLightColorArgb(), notificationInfo.getLightOnMs(), notificationInfo.getLightOffMs()).setVibrate(notificationInfo.getVibrationPattern()).setSound(notificationInfo.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null).setGroup(notificationInfo.getGroup());
		// The colour is boxed, so null means no accent colour is set, while any int, including 0,
		// is applied.
		if (notificationInfo.getColorArgb() != null) {
			builder.setColor(notificationInfo.getColorArgb().intValue());
		}
		// A large icon of 0 means none; if the resource does not decode to a bitmap, the icon is
		// skipped silently.
		if (notificationInfo.getLargeIcon() != 0) {
			Bitmap largeIcon = decodeLocalBitmap(notificationInfo.getLargeIcon());
			if (largeIcon != null) {
				builder.setLargeIcon(largeIcon);
			}
		}
		Bitmap bitmap = null;
		// A local big-picture resource wins over the URL. The URL is only fetched when no resource
		// is given and it is non-empty. The style is applied only if decoding succeeded.
		if (notificationInfo.getBigPicture() != null) {
			bitmap = decodeLocalBitmap(notificationInfo.getBigPicture());
		} else if (!TextUtils.isEmpty(notificationInfo.getBigPictureUrl())) {
			bitmap = downloadAndDecodeBitmap(notificationInfo.getBigPictureUrl());
		}
		if (bitmap != null) {
			builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(notificationInfo.getBigPictureTitle()).setSummaryText(notificationInfo.getBigPictureText()));
		}
		return builder;
	}

	/**
	 * Title and text are not set here; visible content comes from the RemoteViews, whose views are
	 * filled from the property list.
	 */
	private NotificationCompat.Builder buildFromCustomNotification(NotificationInfo notificationInfo) {
		CustomNotification customNotification = notificationInfo.getCustomNotification();
		RemoteViews remoteViews = new RemoteViews(customNotification.getPackageName(), customNotification.getRemoteViewId());
		bindDataToRemoteView(remoteViews, customNotification.getProperties());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notificationInfo.getChannelID() == null ? CHANNEL_ID : notificationInfo.getChannelID()).setSmallIcon(notificationInfo.getSmallIcon()).setContentIntent(createOpenIntent(notificationInfo)).setDeleteIntent(createDismissIntent(notificationInfo)).setCustomContentView(remoteViews).setTicker(notificationInfo.getTicker()).setPriority(notificationInfo.getPriority()).setVisibility(notificationInfo.getVisibility()).setAutoCancel(notificationInfo.isAutoCancel()).setLights(notificationInfo.getLightColorArgb(), notificationInfo.getLightOnMs(), notificationInfo.getLightOffMs()).setVibrate(notificationInfo.getVibrationPattern()).setSound(notificationInfo.isSoundEnabled() ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : null).setGroup(notificationInfo.getGroup());
		// A big layout id of 0 means no expanded view. When present, the same property list is
		// bound to it, so view ids must match across both layouts.
		if (customNotification.getBigRemoteViewId() != 0) {
			RemoteViews bigRemoteViews = new RemoteViews(customNotification.getPackageName(), customNotification.getBigRemoteViewId());
			bindDataToRemoteView(bigRemoteViews, customNotification.getProperties());
			builder.setCustomBigContentView(bigRemoteViews);
		}
		return builder;
	}

	/**
	 * Properties are applied in list order, so a later property for the same view and type
	 * overrides an earlier one. Numeric data arrives as Double and text or URL data as String.
	 * Types not listed in the switch are ignored.
	 */
	private void bindDataToRemoteView(RemoteViews remoteViews, List<NotificationProperty> list) {
		for (NotificationProperty notificationProperty : list) {
			PropertyType type = notificationProperty.getType();
			int viewId = notificationProperty.getViewId();
			switch (type) {
				case SET_TEXT_SIZE:
					remoteViews.setFloat(viewId, "setTextSize", parseDataAsFloat(notificationProperty.getData()));
					break;
				case SET_TEXT:
					remoteViews.setTextViewText(viewId, (String) notificationProperty.getData());
					break;
				case SET_TEXT_COLOR:
					remoteViews.setTextColor(viewId, parseDataAsInt(notificationProperty.getData()));
					break;
				case IMAGE_VIEW_RESOURCE:
					remoteViews.setImageViewResource(viewId, parseDataAsInt(notificationProperty.getData()));
					break;
				case IMAGE_VIEW_URL:
					Bitmap bitmap = downloadAndDecodeBitmap((String) notificationProperty.getData());
					// If the download or decode fails, the image view keeps whatever its layout
					// defines.
					if (bitmap != null) {
						remoteViews.setImageViewBitmap(viewId, bitmap);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The data must be a Double, or the cast throws ClassCastException; for example, 14.0 becomes
	 * a text size of 14.0f.
	 */
	private float parseDataAsFloat(Object obj) {
		return (float) ((Double) obj).doubleValue();
	}

	/**
	 * The cast truncates toward zero, so 14.9 becomes 14; the data must be a Double.
	 */
	private int parseDataAsInt(Object obj) {
		return (int) ((Double) obj).doubleValue();
	}

	@Nullable
	private Bitmap downloadAndDecodeBitmap(String url) {
		HttpURLConnection httpURLConnection = null;
		try {
			httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
			return BitmapFactory.decodeStream(httpURLConnection.getInputStream());
		} catch (IOException e) {
			Logger.warn(this, "Unable to download image", e);
			return null;
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}

	@Nullable
	private Bitmap decodeLocalBitmap(int resourceId) {
		// BitmapFactory returns null when the resource is not a decodable bitmap, so callers check
		// for null.
		return BitmapFactory.decodeResource(getResources(), resourceId);
	}

	private PendingIntent createOpenIntent(NotificationInfo notificationInfo) {
		// The action is what tells the receiver an open from a dismiss; the receiver rebuilds the
		// info from the JSON extra.
		Intent intent = new Intent("com.eldatec.libs.notifications.action.OPEN");
		intent.setClass(this, NotificationBroadcastReceiver.class);
		intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", notificationInfo.toJson(this));
		// The notification id is the request code and FLAG_CANCEL_CURRENT is set, so a later
		// notification with the same id cancels this intent and replaces it; open and dismiss
		// differ by action, so they stay separate PendingIntents.
		return PendingIntent.getBroadcast(this, notificationInfo.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private PendingIntent createDismissIntent(NotificationInfo notificationInfo) {
		// Attached as the delete intent, so it fires when the user clears the notification; it
		// uses the same id-based request code as the open intent.
		Intent intent = new Intent("com.eldatec.libs.notifications.action.DISMISS");
		intent.setClass(this, NotificationBroadcastReceiver.class);
		intent.putExtra("com.eldatec.libs.notifications.extra.notification_info", notificationInfo.toJson(this));
		return PendingIntent.getBroadcast(this, notificationInfo.getId(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
}
