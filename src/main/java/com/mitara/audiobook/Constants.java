/*
 * Shared string constants: short action names for playback and notification controls, an extra key
 * for button state, and fully qualified action strings used to refresh the widget, update its
 * play/pause button, or set it up when it is added.
 */
package com.mitara.audiobook;

public class Constants {

    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_PLAYPAUSE = "playPause";
    public static final String ACTION_REWIND = "rewind";
    public static final String ACTION_FAST_FORWARD = "fastForward";
    public static final String ACTION_CLOSE_NOTIFICATION = "closeNotification";
    public static final String EXTRA_BUTTON_STATE = "button_state";
    public final static String ACTION_REFRESH_WIDGET = "com.mitara.audiobookplayer.REFRESH";
    public final static String ACTION_UPDATE_PLAYPAUSE_WIDGET = "com.mitara.audiobookplayer.UPDATE_BUTTON";
    public final static String ACTION_UPDATE_WHEN_ADDED_WIDGET = "com.mitara.audiobookplayer.UPDATE_WHEN_ADDED";

}
