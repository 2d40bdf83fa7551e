// Stand-in for an analytics SDK (its obfuscated name kept as the app calls it): it logs what it gets.
package com.b.a;

import android.content.Context;
import android.util.Log;

public class b {
    private static final String TAG = "b";

    /** On pause. */
    public static void a(Context context) {
        Log.i(TAG, "pause " + context.getClass().getSimpleName());
    }

    /** On resume. */
    public static void b(Context context) {
        Log.i(TAG, "resume " + context.getClass().getSimpleName());
    }
}
