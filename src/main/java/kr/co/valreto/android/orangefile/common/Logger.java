/*
 * Sends messages to android.util.Log under the single tag "OrangeFile" at verbose, info, debug or
 * error level.
 */
package kr.co.valreto.android.orangefile.common;

import android.util.Log;

public class Logger {

    private static final String TAG = "OrangeFile";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.v(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
