/*
 * Sends intents through LocalBroadcastManager tied to the application context, so they reach only
 * receivers registered inside this app. The int constants are message codes for media player
 * events.
 */
package com.mitara.audiobook;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class LocalBroadcast {

    final static int MEDIAPLAYER_ONCOMPLETION = 1;
    final static int MEDIAPLAYER_ONERROR = 2;
    final static int MEDIAPLAYER_PLAY = 3;
    final static int MEDIAPLAYER_PAUSE = 4;
    final static int MEDIAPLAYER_BOOK_DETAILS = 6;
    final static int MEDIAPLAYER_TIMETICK = 7;
    final static int MEDIAPLAYER_PART_UPDATE = 8;
    final static int MEDIAPLAYER_READING_SPEED = 9;
    final static int MEDIAPLAYER_SLEEP_TIMER_UPDATE = 10;

    public static void send(Intent intent) {
        LocalBroadcastManager.getInstance(AudiobookApplication.get()).sendBroadcast(intent);
    }

}
