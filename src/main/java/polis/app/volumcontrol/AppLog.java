/*
 * Static wrappers around android.util.Log info and debug output; each call writes only while the
 * class-wide debugEnabled flag is true and otherwise does nothing.
 */
package polis.app.volumcontrol;

import android.util.Log;

public final class AppLog {
    public static final AppLog instance = new AppLog();
    // logging stays off unless this is set
    private static boolean debugEnabled;

    public static final void info(String tag, String string) {
        if (debugEnabled) {
            Log.i(tag, string);
        }
    }

    public static final void debug(String tag, String string) {
        if (debugEnabled) {
            Log.d(tag, string);
        }
    }

    private AppLog() {
    }
}
