// Stand-in for the Flurry analytics SDK: nothing is sent anywhere, each event is only written to the log.
package com.flurry.android;

import java.util.Map;

import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }

    public static void logEvent(String eventId, boolean timed) {
        Log.i(TAG, (timed ? "timed event start: " : "event: ") + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.i(TAG, "event: " + eventId + " " + parameters);
    }

    public static void endTimedEvent(String eventId) {
        Log.i(TAG, "timed event end: " + eventId);
    }
}
