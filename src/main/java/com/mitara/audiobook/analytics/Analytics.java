package com.mitara.audiobook.analytics;

import com.mitara.audiobook.sugar.Logcat;

/**
 * Stand-in: these events went to an analytics service that isn't had here, so each one is only
 * written to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void m4bAmount(String event, int amount) {
        Logcat.write(TAG, event + ": " + amount);
    }

    public static void mp3Amount(String event, int amount) {
        Logcat.write(TAG, event + ": " + amount);
    }

    public static void bookAmount(String event, int amount) {
        Logcat.write(TAG, event + ": " + amount);
    }

    public static void pickBook(String event) {
        Logcat.write(TAG, "pickBook: " + event);
    }

    public static void headsetPlayPause(boolean play) {
        Logcat.write(TAG, "headsetPlayPause: " + play);
    }

    public static void notificationClosed() {
        Logcat.write(TAG, "notificationClosed");
    }

    public static void notificationPositiveEvent(String event) {
        Logcat.write(TAG, "notificationPositiveEvent: " + event);
    }

    public static void readingTime(String event, int seconds) {
        Logcat.write(TAG, event + ": " + seconds);
    }
}
