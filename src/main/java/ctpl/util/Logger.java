/*
 * Logging calls that all end in empty methods, so nothing is written; log always passes the same
 * "CTPL" value as TAG.
 */
package ctpl.util;

/**
 * Forwards under the fixed tag; logMessage has no body, so nothing is written.
 */
public final class Logger {
    public static final String TAG = "CTPL";

    public static void log(String message) {
            logMessage("CTPL", message);
    }

    public static void logBytes(String prefix, byte[] bytes) {
        // intentionally empty
    }

    public static void logMessage(String tag, String msg) {
        // intentionally empty
    }
}
