package com.mitara.audiobook;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's player, as a phone's: a seek's target is the position at once, where Robolectric's
 * player takes it only when the main looper next runs, and a call in a state that doesn't allow it
 * reports an error instead of passing silently. robolectric.properties installs it.
 */
@Implements(MediaPlayer.class)
public class PhoneMediaPlayer extends ShadowMediaPlayer {

    public PhoneMediaPlayer() {
        setSeekDelay(-1);
        setInvalidStateBehavior(InvalidStateBehavior.EMULATE);
    }

    @Implementation
    @Override
    protected void seekTo(long msec, int mode) {
        super.seekTo(msec, mode);
        invokeSeekCompleteListener();
    }
}
