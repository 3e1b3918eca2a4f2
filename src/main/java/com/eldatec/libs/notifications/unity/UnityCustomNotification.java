/*
 * Parses a JSON payload with Gson into notification settings and turns them into a
 * CustomNotification on the custom_notification_base layout. Instances should come from fromJson,
 * which attaches the Context that getCustomNotification needs for the package name and drawable
 * lookups; Gson skips the transient context field. Title and description always get text and
 * color, while each of the three image views gets an image only when its drawable name resolves.
 * Tag and delay are exposed for the caller's scheduling.
 */
package com.eldatec.libs.notifications.unity;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.eldatec.libs.notifications.CustomNotification;
import com.eldatec.libs.notifications.NotificationProperty;

import java.io.Serializable;

public class UnityCustomNotification implements Serializable {

    private static final Gson GSON = new Gson();

    private transient Context context;

    private String tag;
    private String backgroundImage;
    private String backgroundIcon;
    private String notificationIcon;
    private String title;
    private String description;
    private String titleColor;
    private String descriptionColor;
    /**
     * Stays 0 when the JSON omits it, since Gson leaves the primitive default.
     */
    private int delayInSeconds;

    public CustomNotification getCustomNotification() {
        // Color.parseColor throws when a color string is missing or not in a form it accepts, such
        // as "#FF0000", so no notification is returned.
        CustomNotification customNotification =
                new CustomNotification(context.getPackageName(), R.layout.custom_notification_base)
                        .addProperty(NotificationProperty.text(R.id.notification_title, title))
                        .addProperty(NotificationProperty.textColor(R.id.notification_title, Color.parseColor(titleColor)))
                        .addProperty(NotificationProperty.text(R.id.notification_description, description))
                        .addProperty(NotificationProperty.textColor(R.id.notification_description, Color.parseColor(descriptionColor)));

        setNotificationResource(backgroundImage, customNotification, R.id.notification_background);
        setNotificationResource(backgroundIcon, customNotification, R.id.background_icon);
        setNotificationResource(notificationIcon, customNotification, R.id.notification_icon);

        return customNotification;
    }

    private void setNotificationResource(String imageName, CustomNotification customNotification, int view) {
        // A null name skips the lookup, and getIdentifier returns 0 for an unknown drawable name;
        // either way no property is added for that view.
        int resource = imageName == null ? 0 : context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
        if (resource != 0) {
            customNotification.addProperty(NotificationProperty.imageViewResource(view, resource));
        }
    }

    public static UnityCustomNotification fromJson(String json, Context context) {
        // A null or empty json returns null without parsing, so callers must null-check the
        // result.
        UnityCustomNotification unityCustomNotification = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, UnityCustomNotification.class);
        if (unityCustomNotification != null) {
            unityCustomNotification.context = context;
        }
        return unityCustomNotification;
    }

    public String getTag() {
        return tag;
    }

    public int getDelayInSeconds() {
        return delayInSeconds;
    }
}
