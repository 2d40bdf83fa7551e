// Stand-in for the analytics service's SDK, which can't be had here: it logs what it gets.
package com.stats.sdk;

import android.content.Context;
import android.util.Log;

public class StatsAgent {
    private static final String TAG = "StatsAgent";

    public static void onEvent(Context context, String event) {
        Log.i(TAG, "onEvent " + context.getClass().getSimpleName() + " " + event);
    }

    public static void onPause(Context context) {
        Log.i(TAG, "onPause " + context.getClass().getSimpleName());
    }

    public static void onResume(Context context) {
        Log.i(TAG, "onResume " + context.getClass().getSimpleName());
    }
}
