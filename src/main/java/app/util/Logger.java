package app.util;

import android.content.Context;
import android.util.Log;

import app.migration.CrashLogger;

/**
 * The app's log over android.util.Log. init starts CrashLogger, the log file.
 */
public final class Logger {
    private static final String TAG = "DataMigration";

    private Logger() {
    }

    public static void init(Context context) {
        CrashLogger.getInstance(context);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable e) {
        error(tag, "", e);
    }

    public static void error(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }
}
