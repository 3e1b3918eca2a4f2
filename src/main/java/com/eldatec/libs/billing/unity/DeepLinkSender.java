/*
 * Delivers deep-link URIs to a Unity GameObject, holding the latest one until Unity signals that
 * its listener is ready.
 */
package com.eldatec.libs.billing.unity;

import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class DeepLinkSender {
    final static String TARGET_GAMEOBJECT = "TFGDeepLinkListener";
    final static String TARGET_METHOD = "onDeepLinkReceived";

    /**
     * Holds only the newest link received before the listener is ready; a later link overwrites
     * it, and it is kept after being sent.
     */
    static String bufferedDeepLink = "";
    /**
     * No code in this class sets it back to false, so once it is true every later link is sent
     * immediately.
     */
    static Boolean deepLinkListenerIsInitialized = false;

    public static void DeepLinkReceiverIsAlive() {
        DeepLinkSender.deepLinkListenerIsInitialized = true;
        // An empty buffer means no link arrived before the listener became ready.
        if (!bufferedDeepLink.isEmpty()) {
            UnityPlayer.UnitySendMessage(
                    TARGET_GAMEOBJECT,
                    TARGET_METHOD,
                    bufferedDeepLink);
        }
    }

    public static void NotifyReceivedDeepLink(Uri uri) {
        if (uri == null) {
            return;
        }

        if (deepLinkListenerIsInitialized) {
            UnityPlayer.UnitySendMessage(
                    TARGET_GAMEOBJECT,
                    TARGET_METHOD,
                    uri.toString());
        } else {
            bufferedDeepLink = uri.toString();
        }
    }
}
