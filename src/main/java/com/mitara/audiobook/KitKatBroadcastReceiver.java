/*
 * Turns headset and media-button broadcasts into playback commands for AudiobookService. Each key
 * press is mapped to an action string from Constants and sent to the service with startService,
 * and the play and pause keys are also reported to Analytics.
 */
package com.mitara.audiobook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import com.mitara.audiobook.analytics.Analytics;

/**
 * Allows the user to control audiobook player with headphones in Kitkat
 */
public class KitKatBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

            // Only key-down events get through, so one press sends one command instead of one for
            // the press and another for the release.
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }
            int keycode = event.getKeyCode();
            Log.d("NACHO", "ACTION_MEDIA_BUTTON, event action:" + event.getAction() + " event keycode: " + keycode);
            // Keycodes not listed here do nothing. Headset hook and play/pause both toggle, and
            // Analytics gets true only for the explicit play key.
            switch (keycode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    Analytics.headsetPlayPause(false);
                    sendPendingServiceIntent(context, Constants.ACTION_PLAYPAUSE);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    Analytics.headsetPlayPause(true);
                    sendPendingServiceIntent(context, Constants.ACTION_PLAY);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    Analytics.headsetPlayPause(false);
                    sendPendingServiceIntent(context, Constants.ACTION_PAUSE);
                    break;
                // Previous is handled the same as rewind, and next the same as fast forward.
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                    sendPendingServiceIntent(context, Constants.ACTION_REWIND);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                    sendPendingServiceIntent(context, Constants.ACTION_FAST_FORWARD);
                    break;
            }
        }
    }

    /**
     * Sends the action as the intent's action to an explicit component, so only AudiobookService
     * receives it.
     */
    private void sendPendingServiceIntent(Context context, String action) {
        Log.d("NACHO", "sendPendingServiceIntent:" + action);
        Intent intent = new Intent(context, AudiobookService.class);
        intent.setAction(action);
        context.startService(intent);
    }
}
