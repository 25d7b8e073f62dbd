package com.mitara.audiobook.sugar;

import android.util.Log;

/**
 * Wrapper around Log, such that it rids us of a verbose call and
 * centralise a tag.
 */
public class Logcat {
    private static final String TAG = "SCANNING";

    public static void write(Object log) {
        // Every message shares the one TAG, and a null log prints the literal "null" rather than
        // throwing.
        Log.d(TAG, log != null ? log.toString() : "null");
    }

    /**
     * Outputs a 'log' using the 'src' as details.
     *
     * @param src The class, methods, sub-process, whatever.
     * @param log The log to be appended to the src.
     */
    public static void write(String src, Object log) {
        Log.d(TAG, "[" + src + "] " + (log != null ? log.toString() : "null"));
    }
}
