/*
 * Logs each analytics event at info level under the EventTracker tag.
 */
package com.solvivel.marathigane;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not rebuilt here: it only logs each event.
 */
final class EventTracker {
    static final String TAG = "EventTracker";

    private EventTracker() {
    }

    static void trackEvent(String category, String action, String label) {
        // Logs "category: action (label)"; the label part is left out when label is null.
        Log.i(TAG, category + ": " + action + (label != null ? " (" + label + ")" : ""));
    }
}
