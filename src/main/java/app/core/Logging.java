/*
 * Keeps one shared logger. tag adds a WM- prefix to a name, and debug writes only when
 * minimumLevel is DEBUG or lower, which the INFO default does not allow.
 */
package app.core;

import android.util.Log;

/**
 * Logcat logger that prints messages at minimumLevel or above.
 */
public final class Logging {
    private static final Logging INSTANCE = new Logging();
    public int minimumLevel = Log.INFO;

    public static Logging get() {
        return INSTANCE;
    }

    public static String tag(String name) {
        return "WM-" + name;
    }

    public void debug(String tag, String message) {
        if (minimumLevel <= Log.DEBUG) {
            Log.d(tag, message);
        }
    }
}
