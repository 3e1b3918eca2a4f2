package com.eldatec.libs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.HttpJson;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Schedules the game's notifications: each is shown after its delay, through an alarm to
 * NotificationBroadcastReceiver, which hands it to NotificationDisplayService. Notifications are
 * shown while enabled, by the default config unless the remote config's switches say otherwise.
 * Push goes through the GCM push service.
 */
public class NotificationManager {
	static final String ACTION_DISPLAY = "com.eldatec.libs.notifications.action.DISPLAY";
	/** The push service's base address; runs and tests point it at a local server. */
	static final String SERVER_SETTING = "com.eldatec.libs.notifications.server";
	private static final String DEFAULT_SERVER = "https://gcm-http.googleapis.com";
	private static final String SEND_PATH = "/gcm/send";
	private static final String ENABLED_SWITCH = "notifications_enabled";
	private static final String REMOTE_ENABLED_SWITCH = "remote_notifications_enabled";
	private static final String PREFS_NAME = "com.eldatec.libs.notifications";
	private static final String SCHEDULED_KEY = "scheduled";

	/** The manager last built, whose analytics the receiver reports to. */
	private static volatile NotificationManager instance;

	private final Context context;
	private final AnalyticsManager analyticsManager;
	private final RemoteConfig remoteConfig;
	private final NotificationConfig config;
	private final boolean debug;
	private final SharedPreferences preferences;
	/**
	 * One thread runs registration and sending in order, so a sendPush queued after enablePush
	 * runs after the token is set.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private volatile String serverKey;
	private volatile String pushToken;

	private NotificationManager(Builder builder) {
		this.context = builder.context;
		this.analyticsManager = builder.analyticsManager;
		this.remoteConfig = builder.remoteConfig;
		this.config = builder.config;
		this.debug = builder.debug;
		this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static Builder init(Context context) {
		return new Builder(context);
	}

	/**
	 * Schedules the notification after its delay, replacing one with the same code.
	 */
	public void notify(NotificationInfo info) {
		// The check runs before the defaults are filled; a disabled notification is neither
		// scheduled nor recorded.
		if (!isEnabled(info)) {
			Logger.log(this, "Notifications are disabled; dropping %s", info.getCode());
			return;
		}
		info.withDefaults(config);
		if (debug) {
			Logger.log(this, "Scheduling in %ds: %s", info.getDelayInSeconds(), info.toJson(context));
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Elapsed time since boot counts deep sleep, and the alarm wakes the device. A delay of 30
		// gives now + 30000 ms. The 1000L keeps large delays from overflowing int. A delay of zero
		// or less fires at once.
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + info.getDelayInSeconds() * 1000L, displayIntent(info.getId(), info.toJson(context)));
		// Copied, because a set returned by the preferences must not be changed in place.
		Set<String> scheduled = new HashSet<>(preferences.getStringSet(SCHEDULED_KEY, new HashSet<String>()));
		// The id is recorded so clear can still find the alarm after the process restarts.
		scheduled.add(String.valueOf(info.getId()));
		preferences.edit().putStringSet(SCHEDULED_KEY, scheduled).apply();
	}

	/**
	 * Cancels every scheduled notification, removes the shown ones and the badge.
	 */
	public void clear() {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (String id : preferences.getStringSet(SCHEDULED_KEY, new HashSet<String>())) {
			// Pending intents match on action, component and request code, not extras, so one
			// built without JSON cancels the scheduled alarm.
			alarmManager.cancel(displayIntent(Integer.parseInt(id), null));
		}
		preferences.edit().remove(SCHEDULED_KEY).apply();
		NotificationManagerCompat.from(context).cancelAll();
		ShortcutBadger.removeCount(context);
	}

	public void enablePush(String serverKey) {
		enablePush(serverKey, new String[0]);
	}

	/**
	 * Registers this device with the push service, under the config's project number, and
	 * subscribes it to the topics; the server key is kept for sendPush.
	 */
	public void enablePush(String serverKey, final String[] topics) {
		// Stored at once, but push counts as enabled only after registration sets the token.
		this.serverKey = serverKey;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Registration blocks on the network. A failure is only logged and leaves any
					// earlier token in place.
					pushToken = GoogleCloudMessaging.getInstance(context).register(config.getGcmProjectNumber());
					for (String topic : topics) {
						GcmPubSub.getInstance(context).subscribe(pushToken, "/topics/" + topic, null);
					}
					Logger.log(NotificationManager.this, "Push enabled; topics=%d", topics.length);
				} catch (Exception e) {
					Logger.warn(NotificationManager.this, e);
				}
			}
		});
	}

	/**
	 * Sends a push of this type to this device through the push service, with the server key
	 * given to enablePush.
	 */
	public void sendPush(final String type, final String message, final Map<String, String> extra) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (serverKey == null || pushToken == null) {
					Logger.warn(NotificationManager.this, "Push is not enabled; not sending %s", type);
					return;
				}
				try {
					// A copy, so the caller's map is untouched. type and message overwrite extras
					// with the same keys.
					Map<String, String> data = extra == null ? new HashMap<String, String>() : new HashMap<>(extra);
					data.put("type", type);
					data.put("message", message);
					JSONObject push = new JSONObject();
					push.put("to", pushToken);
					push.put("data", new JSONObject(data));
					Map<String, String> headers = new HashMap<>();
					headers.put("Authorization", "key=" + serverKey);
					HttpJson.post(System.getProperty(SERVER_SETTING, DEFAULT_SERVER) + SEND_PATH, headers, push.toString());
				} catch (Exception e) {
					Logger.warn(NotificationManager.this, e);
				}
			}
		});
	}

	/**
	 * Sends a notification event through the analytics of the manager last built.
	 */
	static void track(NotificationEvent event) {
		NotificationManager manager = instance;
		// With no manager built or no analytics, the event is dropped without a warning.
		if (manager != null && manager.analyticsManager != null) {
			manager.analyticsManager.sendEvent(event.getName(), event.getParams());
		}
	}

	private boolean isEnabled(NotificationInfo info) {
		boolean remote = info.isRemote();
		// Push and local notifications have separate switches. A value in the remote config
		// overrides the default for that kind: {"notifications_enabled": false} stops local ones.
		boolean enabled = remote ? config.isRemoteEnabled() : config.isEnabled();
		if (remoteConfig != null) {
			enabled = remoteConfig.getBoolean(remote ? REMOTE_ENABLED_SWITCH : ENABLED_SWITCH, enabled);
		}
		return enabled;
	}

	private PendingIntent displayIntent(int id, String json) {
		Intent intent = new Intent(ACTION_DISPLAY);
		intent.setClass(context, NotificationBroadcastReceiver.class);
		if (json != null) {
			intent.putExtra(NotificationInfo.EXTRA_NOTIFICATION_INFO, json);
		}
		// The same id gives the same pending intent with updated extras, so scheduling a code
		// again replaces its earlier alarm.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	public static class Builder {
		private final Context context;
		private AnalyticsManager analyticsManager;
		private RemoteConfig remoteConfig;
		/**
		 * Without withDefaultConfig, local notifications are on and push ones off.
		 */
		private NotificationConfig config = new NotificationConfig().setEnabled(true);
		private boolean debug;

		Builder(Context context) {
			// The application context, so the manager, which is held statically, keeps no activity
			// alive.
			this.context = context.getApplicationContext();
		}

		public Builder withAnalyticsManager(AnalyticsManager analyticsManager) {
			this.analyticsManager = analyticsManager;
			return this;
		}

		public Builder withRemoteConfig(RemoteConfig remoteConfig) {
			this.remoteConfig = remoteConfig;
			return this;
		}

		public Builder withDefaultConfig(NotificationConfig config) {
			this.config = config;
			return this;
		}

		public Builder withDebug(boolean debug) {
			this.debug = debug;
			return this;
		}

		public NotificationManager build() {
			NotificationManager manager = new NotificationManager(this);
			// Each build replaces the manager the receiver reports through.
			instance = manager;
			return manager;
		}
	}
}
