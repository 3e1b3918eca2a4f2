/*
 * Exposes static methods that forward to one shared NotificationManager. Init builds that manager
 * once, wiring in analytics and remote config from their wrappers' static instances and a default
 * config with the found icon and GCM details; a second Init only logs a warning. Each display
 * method builds a NotificationInfo through chained setters and passes it to notify. Every method
 * except Clear uses instance directly, so Init must run first, and it also stores the context that
 * the picture and custom-notification paths need.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;

import com.eldatec.libs.analytics.unity.AnalyticsWrapper;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.notifications.NotificationConfig;
import com.eldatec.libs.notifications.NotificationInfo;
import com.eldatec.libs.notifications.NotificationManager;
import com.eldatec.libs.remoteconfig.unity.RemoteConfigWrapper;

import java.util.Map;

public class NotificationWrapper {
  private static final String DEFAULT_ICON = "notification_icon";
  /**
   * Stays null until the first Init sets it.
   */
  public static NotificationManager instance;
  /**
   * Holds the application context, not the caller's, so this static field does not keep an
   * activity alive; later resource lookups use it.
   */
  private static Context context;

  public static void Init(Context context, String appName, String gcmProjectNumber, boolean debug) {
    if (instance != null) {
      Logger.warn(NotificationWrapper.class, "Already initialized");
    } else {
      if (debug) {
        Logger.setEnabled(true);
      }

      NotificationWrapper.context = context.getApplicationContext();

      // AnalyticsWrapper.instance and RemoteConfigWrapper.instance are read at this moment, so
      // whatever they hold now is what the manager keeps; their wrappers need to be set up before
      // this one.
      instance = NotificationManager.init(context)
          .withAnalyticsManager(AnalyticsWrapper.instance)
          .withRemoteConfig(RemoteConfigWrapper.instance)
          .withDefaultConfig(new NotificationConfig()
              .setEnabled(true)
              .setRemoteEnabled(false)
              .setDefaultIcon(findNotificationIcon(context))
              .setGcmProjectNumber(gcmProjectNumber)
              .setGcmAppName(appName))
          .withDebug(debug)
          .build();
    }
  }

  public static void EnablePush(String serverKey, String[] topics) {
    instance.enablePush(serverKey, topics);
  }

  public static void EnablePush(String serverKey) {
    instance.enablePush(serverKey);
  }

  /**
   * The delay is in seconds, and this variant sets no title.
   */
  public static void DisplayLater(String code, String text, int delay) {
    instance.notify(new NotificationInfo()
        .withCode(code)
        .withText(text)
        .withDelayInSeconds(delay));
  }

  public static void DisplayLater(String code, String contentTitle, String text, int delay) {
    instance.notify(new NotificationInfo()
        .withCode(code)
        .withTitle(contentTitle)
        .withText(text)
        .withDelayInSeconds(delay));
  }

  public static void DisplayLaterWithUrlPicture(String code, String contentTitle, String text, int delay, String pictureUrl, String subject, String summary) {
    instance.notify(new NotificationInfo()
        .withCode(code)
        .withTitle(contentTitle)
        .withText(text)
        .withDelayInSeconds(delay)
        .withBigPictureTitle(subject)
        .withBigPictureText(summary)
        .withBigPictureUrl(pictureUrl));
  }

  /**
   * An unknown picture name gives pictureId 0, which is still passed to withBigPicture; the miss
   * is only logged.
   */
  public static void DisplayLaterWithLocalPicture(String code, String contentTitle, String text, int delay, String pictureName, String subject, String summary) {
    int pictureId = getLocalPictureId(pictureName);
    instance.notify(new NotificationInfo()
        .withCode(code)
        .withTitle(contentTitle)
        .withText(text)
        .withDelayInSeconds(delay)
        .withBigPictureTitle(subject)
        .withBigPictureText(summary)
        .withBigPicture(pictureId));
  }

  /**
   * Parsing uses the stored context, so Init must have run. The parsed tag becomes the
   * notification code.
   */
  public static void DisplayLaterWithCustomNotification(String json) {
    UnityCustomNotification unityNotification = UnityCustomNotification.fromJson(json, context);
    instance.notify(new NotificationInfo()
        .withCustomNotification(unityNotification.getCustomNotification())
        .withCode(unityNotification.getTag())
        .withDelayInSeconds(unityNotification.getDelayInSeconds()));
  }

  /**
   * Does nothing before Init instead of throwing.
   */
  public static void Clear() {
    if (instance != null) {
      instance.clear();
    }
  }

  public static void SendPush(String type, String message, Map<String, String> extra) {
    instance.sendPush(type, message, extra);
  }

  /**
   * getIdentifier returns 0 when the app has no drawable named notification_icon, and then the
   * bundled fallback drawable is used.
   */
  private static int findNotificationIcon(Context context) {
    int icon = context.getResources().getIdentifier(DEFAULT_ICON, "drawable", context.getPackageName());
    icon = icon == 0 ? R.drawable.ic_info_outline_white_18dp : icon;
    return icon;
  }

  /**
   * Returns the drawable id for pictureName in the app's package, or 0 when no drawable has that
   * name.
   */
  private static int getLocalPictureId(String pictureName) {
    int picId = context.getResources().getIdentifier(pictureName, "drawable", context.getPackageName());
    if (picId == 0) {
      Logger.log(NotificationWrapper.class, "Picture [%s] not found", pictureName);
    }
    return picId;
  }
}
