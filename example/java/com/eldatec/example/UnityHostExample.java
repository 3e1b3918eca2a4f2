package com.eldatec.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.amazon.device.iap.StandInAmazonAppstore;
import com.android.billingclient.api.StandInPlayStore;
import com.eldatec.libs.billing.unity.BillingActivity;
import com.eldatec.libs.notifications.DisplayJobs;
import com.eldatec.standin.StandInServer;
import com.farsitel.bazaar.StandInBazaarBillingService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Unity on Android (under Robolectric): starts the local stand-in server and points the
 * libraries at it, launches BillingActivity (with the deep link, if one is given, as the launch
 * intent's data), then makes the calls of a file, one a line, as Unity's CallStatic does:
 * {@code Class.Method arg arg ...}. An Activity or Context parameter gets the running activity; the
 * other arguments are converted to the parameter's type (String[] as a,b,c; Map as k=v&k=v;
 * "quoted text" for spaces; null; ${server} and ${bazaarKey} stand for the stand-in server's address
 * and Cafe Bazaar's console key). {@code wait N} lets N seconds pass for Android;
 * {@code store TYPE SKU TITLE PRICE MICROS CURRENCY}, {@code store amazon SKU TITLE PRICE} and
 * {@code store bazaar TYPE SKU TITLE PRICE} add a product to a store stand-in's catalog;
 * {@code open CODE} and {@code dismiss CODE} tap or swipe away the notification of that code.
 * After each line it prints the return value, the Unity messages, the activities started, the
 * notifications posted and removed; the server prints what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final String[] WRAPPER_PACKAGES = {
            "com.eldatec.libs.analytics.unity.", "com.eldatec.libs.billing.unity.", "com.eldatec.libs.gdpr.unity.",
            "com.eldatec.libs.monitoring.unity.", "com.eldatec.libs.notifications.unity.", "com.eldatec.libs.remoteconfig.unity."};

    private final DisplayJobs displayJobs = new DisplayJobs();
    private List<Notification> notificationsShowing = new ArrayList<>();
    private int messagesSeen;
    private ShadowActivity.IntentSenderRequest storeScreenSeen;
    private BillingActivity activity;
    private StandInServer server;

    @Test
    public void run() throws Exception {
        // System properties choose the inputs. The defaults are paths relative to the working
        // directory.
        File calls = new File(System.getProperty("example.calls", "example/calls.txt"));
        String deepLink = System.getProperty("example.deeplink", "");
        server = StandInServer.start(new File(System.getProperty("example.pictures", "src/main/res/drawable")));
        // The server is started before pointLibrariesHere. The finally below stops it even when a
        // line throws.
        try {
            server.pointLibrariesHere();
            ShadowAlarmManager.setAutoSchedule(true);
            // The bind intent must resolve before any InitWithCafeBazaar call, so the service is
            // installed before the activity launches.
            installCafeBazaar();

            // An empty deep link launches with ACTION_MAIN and no data.
            Intent launch = deepLink.isEmpty() ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            System.out.println("> launch BillingActivity " + launch);
            activity = Robolectric.buildActivity(BillingActivity.class, launch).setup().get();

            for (String line : Files.readAllLines(calls.toPath(), StandardCharsets.UTF_8)) {
                // Placeholders are replaced before splitting. The echo below still prints the line
                // with the placeholders.
                List<String> words = split(line.trim().replace("${server}", server.address())
                        .replace("${bazaarKey}", StandInBazaarBillingService.publicKey()));
                // Blank lines and lines whose first word starts with # are skipped, with no
                // settle.
                if (words.isEmpty() || words.get(0).startsWith("#")) {
                    continue;
                }
                System.out.println("> " + line.trim());
                if (words.get(0).equals("wait")) {
                    displayJobs.letSecondsPass(RuntimeEnvironment.getApplication(), Integer.parseInt(words.get(1)));
                } else if (words.get(0).equals("store") && words.get(1).equals("amazon")) {
                    StandInAmazonAppstore.addProduct(words.get(2), words.get(3), words.get(4));
                } else if (words.get(0).equals("store") && words.get(1).equals("bazaar")) {
                    StandInBazaarBillingService.addProduct(words.get(2), words.get(3), words.get(4), words.get(5));
                } else if (words.get(0).equals("store")) {
                    StandInPlayStore.addProduct(words.get(1), words.get(2), words.get(3), words.get(4),
                            Long.parseLong(words.get(5)), words.get(6));
                } else if (words.get(0).equals("open") || words.get(0).equals("dismiss")) {
                    touchNotification(words.get(0).equals("open"), words.get(1));
                } else {
                    try {
                        // Only exceptions thrown inside the called method are printed. A missing
                        // method or an unparsable argument ends the run.
                        System.out.println("  returned: " + call(words.get(0), words.subList(1, words.size())));
                    } catch (InvocationTargetException e) {
                        System.out.println("  threw: " + e.getCause());
                    }
                }
                // Every handled line is followed by settle, including wait and store.
                settle();
            }
        } finally {
            server.stop();
        }
    }

    /** Calls the public static method of a wrapper, as Unity's CallStatic does. */
    private Object call(String target, List<String> args) throws Exception {
        // The target is split at the last dot. A target without a dot fails here.
        int dot = target.lastIndexOf('.');
        Class<?> wrapper = wrapperClass(target.substring(0, dot));
        // The first static method with this name and a matching count of non-Context parameters
        // wins. Overloads with equal counts are not told apart.
        for (Method method : wrapper.getMethods()) {
            if (method.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(method.getModifiers())
                    && unityParameters(method) == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // next walks the line's arguments and skips Context parameters, which get the
                // activity. For example, (Activity, String) takes one argument.
                for (int i = 0, next = 0; i < types.length; i++) {
                    values[i] = Context.class.isAssignableFrom(types[i]) ? activity : convert(args.get(next++), types[i]);
                }
                Object result = method.invoke(null, values);
                // void methods report "(void)", so they can be told apart from a null return.
                return method.getReturnType() == void.class ? "(void)" : result;
            }
        }
        throw new IllegalArgumentException("No " + target + " taking " + args.size() + " arguments");
    }

    /**
     * Counts the parameters a Unity caller supplies, which is all but the Context ones.
     */
    private static int unityParameters(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            count += Context.class.isAssignableFrom(type) ? 0 : 1;
        }
        return count;
    }

    private static Class<?> wrapperClass(String name) throws ClassNotFoundException {
        // Packages are tried in WRAPPER_PACKAGES order. The first that has a class of this name
        // wins.
        for (String prefix : WRAPPER_PACKAGES) {
            try {
                return Class.forName(prefix + name);
            } catch (ClassNotFoundException e) {
                // tried the next package
            }
        }
        throw new ClassNotFoundException(name);
    }

    private static Object convert(String arg, Class<?> type) {
        // The word null gives null only for object types. For int it fails to parse.
        if (arg.equals("null") && !type.isPrimitive()) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(arg);
        } else if (type == boolean.class) {
            // Any text other than true, in any case, gives false.
            return Boolean.parseBoolean(arg);
        } else if (type == String[].class) {
            // An empty word gives an empty array, not one empty element.
            return arg.isEmpty() ? new String[0] : arg.split(",");
        } else if (type == Map.class) {
            Map<String, String> map = new LinkedHashMap<>();
            for (String pair : arg.split("&")) {
                if (!pair.isEmpty()) {
                    // The limit of 2 keeps later '=' signs in the value. A pair without '=' maps
                    // to an empty value, so "a=1=2&b" gives a to "1=2" and b to "".
                    String[] keyValue = pair.split("=", 2);
                    map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
                }
            }
            return map;
        }
        // Any other parameter type receives the text unchanged.
        return arg;
    }

    /** Splits on spaces; a word that starts with a quote runs to the closing quote before a space. */
    private static List<String> split(String line) {
        List<String> words = new ArrayList<>();
        int start = 0;
        while (start < line.length()) {
            if (line.charAt(start) == ' ') {
                start++;
            } else if (line.charAt(start) == '"') {
                // A quoted word ends only at a quote followed by a space. A quote inside the word
                // is kept.
                int end = line.indexOf("\" ", start + 1);
                // With no such pair, the word runs to the line's last character, which is taken as
                // the closing quote. "a b" at the end gives a b, and a lone quote gives an empty
                // word.
                end = end >= 0 ? end : Math.max(start + 1, line.length() - 1);
                words.add(line.substring(start + 1, end));
                // Skips the closing quote. The space after it is skipped on the next round.
                start = end + 1;
            } else {
                int end = line.indexOf(' ', start);
                end = end >= 0 ? end : line.length();
                words.add(line.substring(start, end));
                start = end;
            }
        }
        return words;
    }

    /**
     * Lets Android run what the call started (the main looper, background work, and the Cafe
     * Bazaar purchase screen, which the player leaves at once), then prints what reached Unity
     * and the notification shade.
     */
    private void settle() throws InterruptedException {
        // 25 rounds with 20 ms sleeps give background threads about half a second of real time to
        // post back to the main looper.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentSenderRequest storeScreen = shadowOf(activity).getLastIntentSenderRequest();
            Intent screenResult = StandInBazaarBillingService.purchaseScreenResult();
            if (storeScreen != null && storeScreen != storeScreenSeen && screenResult != null) {
                storeScreenSeen = storeScreen;
                // A result without a resultCode extra counts as canceled.
                int resultCode = screenResult.getIntExtra("resultCode", Activity.RESULT_CANCELED);
                System.out.println("  store screen returns: request code " + storeScreen.requestCode + ", result code " + resultCode);
                activity.onActivityResult(storeScreen.requestCode, resultCode, screenResult);
            }
            Thread.sleep(20);
        }
        // messagesSeen carries over between lines, so only messages since the last settle are
        // printed.
        for (; messagesSeen < UnityPlayer.sentMessages.size(); messagesSeen++) {
            System.out.println("  " + UnityPlayer.sentMessages.get(messagesSeen));
        }
        // Draining the started-activity queue prints each start once.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("  activity started: " + started.getComponent().getClassName());
        }
        // Posted and removed notifications are found by comparing against the list from the last
        // settle. This list then becomes the new baseline.
        List<Notification> showing = shadowOf(notificationManager()).getAllNotifications();
        for (Notification notification : notificationsShowing) {
            if (!showing.contains(notification)) {
                System.out.println("  notification removed: " + describe(notification));
            }
        }
        for (Notification notification : showing) {
            if (!notificationsShowing.contains(notification)) {
                System.out.println("  notification posted: " + describe(notification)
                        + (notification.extras.get(Notification.EXTRA_PICTURE) != null ? " (big picture)" : "")
                        + (notification.contentView != null ? " (custom layout)" : ""));
            }
        }
        notificationsShowing = showing;
    }

    private static String describe(Notification notification) {
        return "title=" + notification.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Taps (open) or swipes away (dismiss) the posted notification of this code, whose id is the
     * code's hash: as the system does, it takes a swiped one, or a tapped one that cancels itself,
     * off the shade, and sends the notification's content or delete intent.
     */
    private void touchNotification(boolean open, String code) throws Exception {
        Notification notification = shadowOf(notificationManager()).getNotification(code.hashCode());
        if (notification == null) {
            System.out.println("  no notification " + code + " is showing");
            return;
        }
        // Dismiss always clears the notification, while open clears it only with FLAG_AUTO_CANCEL.
        // Both clear it before the intent is sent, as the system does.
        if (!open || (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notificationManager().cancel(code.hashCode());
        }
        (open ? notification.contentIntent : notification.deleteIntent).send();
    }

    /** Installs the Cafe Bazaar store app's billing service stand-in, for InitWithCafeBazaar. */
    private static void installCafeBazaar() {
        Intent bind = new Intent("ir.cafebazaar.pardakht.InAppBillingService.BIND").setPackage("com.farsitel.bazaar");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.farsitel.bazaar", StandInBazaarBillingService.class.getName()),
                Robolectric.buildService(StandInBazaarBillingService.class).create().get().onBind(bind));
    }
}
