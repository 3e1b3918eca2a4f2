package com.unity3d.player;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's player: the libraries send their results to the game through
 * UnitySendMessage. There is no game here, so each message is logged and kept in sentMessages,
 * where the example prints it and tests read it.
 */
public class UnityPlayer {

    public static final List<Message> sentMessages = new CopyOnWriteArrayList<>();

    /**
     * Recorded at once on the calling thread; Unity queues it instead.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Message sent = new Message(gameObject, method, message);
        sentMessages.add(sent);
        Log.i("UnityPlayer", sent.toString());
    }

    public static final class Message {
        public final String gameObject;
        public final String method;
        public final String message;

        Message(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        @Override
        public String toString() {
            return "UnitySendMessage " + gameObject + "." + method + "(" + message + ")";
        }
    }
}
