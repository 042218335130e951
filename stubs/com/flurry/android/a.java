// Stand-in for the analytics library's agent (short name a), written for this project: keeps the
// session flag and logs each event with android.util.Log (tag "Analytics") instead of sending it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;

/**
 * Nothing is queued or persisted: each call prints one Logcat line, where the library stores
 * events for later upload.
 */
public final class a {
    private static final String TAG = "Analytics";
    private static boolean session;

    private a() {
    }

    /** Starts the session for the application and tells the listener. */
    public static void a(Context context, b listener) {
        session = true;
        Log.i(TAG, "session started: " + context.getPackageName());
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is running. */
    public static boolean a() {
        return session;
    }

    /** Ends the session. */
    public static void b() {
        session = false;
        Log.i(TAG, "session ended");
    }

    /** Logs a name and its value. */
    public static void a(String name, String value) {
        Log.i(TAG, "property " + name + "=" + value);
    }

    /** Logs an event with its parameters. */
    public static void a(String event, Map<String, String> params) {
        Log.i(TAG, "event " + event + " " + params);
    }
}
