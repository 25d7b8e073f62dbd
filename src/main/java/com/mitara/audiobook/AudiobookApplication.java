/*
 * Keeps the running Application in a static field, set in onCreate, so code without a Context can
 * reach it through get().
 */
package com.mitara.audiobook;

import android.app.Application;

public class AudiobookApplication extends Application {

    private static volatile AudiobookApplication appContext;

    public static AudiobookApplication get() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }
}
