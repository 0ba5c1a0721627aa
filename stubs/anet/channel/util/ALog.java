package anet.channel.util;

import android.util.Log;

/**
 * Stand-in for the push SDK's logger: a debug, error and warning line to android.util.Log.
 */
public class ALog {

    private static final String TAG = "anet";

    public enum Level { D, E }

    public static boolean a(Level level) {
        return Log.isLoggable(TAG, level == Level.D ? Log.DEBUG : Log.ERROR);
    }

    public static void a(String message, String sessionId) {
        Log.d(TAG, message);
    }

    public static void b(String message, String sessionId, Throwable error) {
        Log.e(TAG, message, error);
    }

    public static void c(String message, String sessionId) {
        Log.w(TAG, message);
    }
}
