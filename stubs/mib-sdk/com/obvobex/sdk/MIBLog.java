/*
 * Stand-in for the MIB SDK, which no registry serves: its log. Every line goes to Android's log; a
 * line at or above the verbosity given to init also goes to the listener's onLog.
 */
package com.obvobex.sdk;

import android.util.Log;

public class MIBLog {

    public enum Level { DEBUG, INFO, WARN, ERROR }

    static void log(Level level, String tag, String message, Throwable throwable) {
        Log.println(Log.DEBUG + level.ordinal(), tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        MIBManager.getInstance().log(level, tag, message, throwable);
    }
}
