package com.mitara.audiobook.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class that converts and transforms objects.
 */
public class Convert {
    private static final String TAG = Convert.class.getSimpleName();
    public static final String TIME_FORMAT = "hh:mm:ss";

    /***
     * Converts inactive pixels int dp values.
     *
     * @param px An unmodified value in pixels.
     * @return A conversion in dp.
     */
    public static float pixelsToDp(float px) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Scale is densityDpi over the 160 baseline, so at 480 dpi, 30 px gives 30 / 3 = 10 dp.
        // The result is rounded to a whole value despite the float return.
        float dp = px / ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(dp);
    }

    /***
     * Converts inactive dp values to pixels.
     *
     * @param dp An unmodified value in dp.
     * @return A conversion in pixels.
     */
    public static float dpToPixel(float dp) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Inverse of pixelsToDp: at 480 dpi, 10 dp gives 30 px.
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * Formats time to a specified string format.
     *
     * @param timeInMilliseconds time in milliseconds.
     * @param timeFormat         the time string format.
     * @return a formatted time string
     */
    private static String toFormattedTime(int timeInMilliseconds, String timeFormat) {
        String time = null;
        try {
            // The hours go in as text, since a date's hour of day would wrap at 24.
            SimpleDateFormat dateFormat = new SimpleDateFormat(timeFormat.replaceAll("H+", "'" + timeInMilliseconds / (60 * 60 * 1000) + "'"), Locale.US);
            // UTC keeps the local offset from shifting a duration that is formatted as an epoch
            // instant.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            time = dateFormat.format(timeInMilliseconds);
        } catch (Exception e) {
            Log.e(TAG, "Probable DateFormat mismatch", e);
        }

        // Null when formatting fails.
        return time;
    }

    /**
     * Decides which format it needs to be displayed as. If can be in hours, minutes, or seconds.
     *
     * @param timeInMilliseconds The time in milliseconds to be converted.
     * @return The formatted time string in the format.
     */
    public static String toFormattedTimeWithoutZeros(int timeInMilliseconds) {
        String timeFormat;
        // Picks the shortest pattern for the span, e.g. 90000 ms gives "1:30" and 754000 ms gives
        // "12:34".
        if (timeInMilliseconds < 60 * 1000) {
            timeFormat = "m:ss";
        } else if (timeInMilliseconds < 10 * 60 * 1000) {
            timeFormat = "m:ss";
        } else if (timeInMilliseconds < 60 * 60 * 1000) {
            timeFormat = "mm:ss";
        } else if (timeInMilliseconds < 10 * 60 * 60 * 1000) {
            timeFormat = "H:mm:ss";
        } else if (timeInMilliseconds < 100 * 60 * 60 * 1000) {
            timeFormat = "HH:mm:ss";
        } else {
            timeFormat = "HHH:mm:ss";
        }

        return toFormattedTime(timeInMilliseconds, timeFormat);
    }
}
