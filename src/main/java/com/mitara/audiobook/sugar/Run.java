package com.mitara.audiobook.sugar;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands a Runnable to the UI thread, from whichever thread calls it.
 */
public class Run {

    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
