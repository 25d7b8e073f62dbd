/*
 * Plays an audiobook through one MediaPlayer, where a book is a list of parts that are either
 * separate files or chapter ranges inside one m4b file. The position is kept as a part index plus
 * milliseconds from that part's start: seekInPart turns it into a file offset, and
 * updateCurrentPartIndexAndPosition turns the player's file position back into it. Commands arrive
 * from the binder, start intents, the media session callback, a registered broadcast receiver and
 * audio focus changes, and lead into play, pause, rewind and fastForward. While playing, a
 * Handler-posted tick rebroadcasts the position each second and drives the sleep timer. State
 * changes are pushed to the media session, the notification and the home-screen widgets, and the
 * playback methods read currentBook, so setBook is expected to supply a book first.
 */
package com.mitara.audiobook;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.mitara.audiobook.analytics.Analytics;
import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.BookPart;
import com.mitara.audiobook.utils.BitmapUtils;
import com.mitara.audiobook.widget.WidgetProvider;

import java.io.File;
import java.io.IOException;

/**
 * The service is its own audio focus listener and its own prepared, error and completion listener;
 * initMediaPlayer and requestAudioFocus register it for these callbacks.
 */
public class AudiobookService extends Service implements AudioManager.OnAudioFocusChangeListener,
                                                             MediaPlayer.OnPreparedListener,
                                                             MediaPlayer.OnErrorListener,
                                                             MediaPlayer.OnCompletionListener {

    private static final String TAG = AudiobookService.class.getSimpleName();

    /**
     * These flags keep audio focus from being requested or abandoned twice and the receiver from
     * being registered or unregistered twice.
     */
    private boolean mAudioFocusGranted = false, mReceiverRegistered = false;
    private AudioManager mAudioManager;
    private BroadcastReceiver mIntentReceiver;
    /**
     * Null after stop() or releaseResources(); play() and setBook() recreate it through
     * initMediaPlayer(), which otherwise only resets the existing instance.
     */
    private MediaPlayer mMediaPlayer;
    private MediaSessionCompat mMediaSession;
    private MediaControllerCompat mMediaController;
    /**
     * The last state handed to the media session. The notification reads it to choose the play or
     * pause action and to set its chronometer base.
     */
    private PlaybackStateCompat mPlaybackState;
    private final IBinder audiobookBind = new AudiobookBinder();
    private static String WIDGET_CMD = "com.mitara.audiobookplayer.PLAY";
    /**
     * Action strings that the receiver from setupBroadcastReceiver listens for and that
     * forceMusicStop sends; the pause and play variants are the base action with a suffix
     * appended.
     */
    private static String SERVICE_CMD = "com.sec.android.app.music.musicservicecommand";
    private static String PAUSE_SERVICE_CMD = SERVICE_CMD + ".pause";
    private static String PLAY_SERVICE_CMD = SERVICE_CMD + ".play";

    private Handler mHandler;

    private NotificationCompat.Builder mNotificationBuilder = null;
    private static final int NOTIFICATION_ID = 1;
    private NotificationManagerCompat mNotificationManager = null;
    private android.support.v4.app.NotificationCompat.Action playPauseAction = null;
    private android.support.v4.app.NotificationCompat.Action rewindAction = null;
    /**
     * Set by setShowNotification; while false, every updateNotificationAndWidget call cancels the
     * notification instead of posting it.
     */
    private boolean mShowNotification = false;

    private Book currentBook;
    /**
     * Index into currentBook.parts(); the tick and seeks move it forward when an m4b file position
     * crosses a chapter end.
     */
    private int currentPartIndex = 0;
    /**
     * Milliseconds from the start of the current part, not from the start of the file; for an m4b
     * chapter the file offset is startTimeMillis plus this value.
     */
    private int currentPartPosition = 0;
    /**
     * Counted down by TICK_INTERVAL per tick for a timed sleep, or recomputed as the time left in
     * the part for an end-of-chapter sleep.
     */
    private int remainingSleepTimeMillis;
    /**
     * Wall-clock time when play() started; 0 means no listening session is open, so
     * sendAnalyticsReadingTime reports nothing.
     */
    private long sessionStartTime;

    /**
     * isPaused is true only while the player holds a loaded, paused file that play() can resume
     * without reloading. playAfterGain marks a pause caused by a transient focus loss, so that
     * regaining focus resumes.
     */
    private boolean isPaused = false, playAfterGain = false, sleepTimerIsActive, sleepTimeEndOfChapter;

    private static final String SESSION_TAG = "audioBook";
    private static final String CMD_PAUSE = "pause";
    private static final String CMD_PLAY = "play";
    private static final String CMD_NAME = "command";
    private static final String CMD_STOP = "pause";
    private static final String WIDGET_ACTION = "WIDGET_ACTION";
    private static final String WIDGET_ACTION_CMD = "WIDGET_ACTION_CMD";
    private static final String LOCKSCREEN_ART = "LOCKSCREEN_ART";
    private static final String NOTIFICATION_ART = "NOTIFICATION_ART";
    private static final int SKIP_AMOUNT = 10000;
    /**
     * Milliseconds stepped back by rewindAfterPause when that preference is on.
     */
    private static final int REWIND_AFTER_PAUSE_AMOUNT = 3000;
    /**
     * Period of the tick in milliseconds, and the amount taken off a timed sleep on each tick.
     */
    private static final int TICK_INTERVAL = 1000;

    /**
     * Turning the notification on posts it at once from the current state; turning it off cancels
     * every notification of this app.
     */
    void setShowNotification(boolean showNotification) {
        Log.d(TAG, "setShowNotification: " + showNotification);

        mShowNotification = showNotification;
        if(mShowNotification){
            Log.d(TAG, "updateNotificationAndWidget");
            updateNotificationAndWidget();
        }
        else{
            Log.d(TAG, "cancelAll");
            mNotificationManager.cancelAll();
        }
    }

    Book getCurrentBook(){
        return currentBook;
    }

    int getCurrentPartIndex() {
        return currentPartIndex;
    }

    public int getCurrentPartPosition() {
        return currentPartPosition;
    }

    /**
     * Adds the durations of all parts before the current one, then the position in the current
     * part. With parts of 60000 and 90000 ms, index 2 and position 5000, the result is 155000.
     * With index 0 the loop reads no parts.
     */
    long getCurrentProgressMillis() {
        long progressMillis = 0;
        for (int i = 0; i < currentPartIndex; i++) {
            progressMillis = progressMillis + currentBook.parts().get(i).durationMillis;
        }
        progressMillis = progressMillis + currentPartPosition;
        return progressMillis;
    }

    /**
     * Tells the activity which part is current so it can update the chapter shown.
     */
    private void sendPartUpdate() {
        Intent partIntent = new Intent("service_to_activity");
        partIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_PART_UPDATE);
        partIntent.putExtra("currentPartIndex", currentPartIndex);
        LocalBroadcast.send(partIntent);
    }

    /**
     * Broadcasts the full length of the current part as the position, so that the display ends
     * exactly at the part's end rather than at the last sampled position.
     */
    private void sendOnCompletionTimeTick() {
        sendTimeTick(currentBook.parts().get(currentPartIndex).durationMillis);
    }

    private void sendTimeTick() {
        if (currentBook != null) {
            sendTimeTick(currentPartPosition);
        }
    }

    /**
     * The remaining sleep time is added only while the timer is active, so receivers can tell
     * whether it is present.
     */
    private void sendTimeTick(int partPositionToBroadCast){
        Intent timeIntent = new Intent("service_to_activity");
        timeIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_TIMETICK);
        timeIntent.putExtra("currentPartPosition", partPositionToBroadCast);
        timeIntent.putExtra("currentDuration", currentBook.parts().get(currentPartIndex).durationMillis);
        if(isSleepTimerActive()){
            timeIntent.putExtra("remainingSleepTimeMillis", remainingSleepTimeMillis);
            Log.d(TAG, "ORIN remaining sleepTime: " + remainingSleepTimeMillis);
        }
        LocalBroadcast.send(timeIntent);
    }

    /**
     * Reports whether the book plays at speed 1; isDefaultReadingSpeed reads currentBook, so a
     * book must be set.
     */
    private void sendReadingSpeedStatus(){
        Intent timeIntent = new Intent("service_to_activity");
        timeIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_READING_SPEED);
        timeIntent.putExtra("default_reading_speed", isDefaultReadingSpeed());
        LocalBroadcast.send(timeIntent);
    }

    /**
     * The message carries no data; receivers query isSleepTimerActive and the related state
     * themselves.
     */
    private void sendSleepTimerStatus(){
        Intent timeIntent = new Intent("service_to_activity");
        timeIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_SLEEP_TIMER_UPDATE);
        LocalBroadcast.send(timeIntent);
    }

    /**
     * Return if currentPartIndex was updated
     */
    private boolean updateCurrentPartIndexAndPosition(){
        // Callers check that mMediaPlayer exists. For m4b chapters the player position is within
        // the whole file, so the loop moves the index forward while the position lies past the
        // current chapter's end, never past the last part. With chapters 0–60000 and 60000–120000,
        // index 0 and file position 75000, the index becomes 1, the part position 15000, and true
        // is returned. The index is never moved backward.
        boolean updatedPartIndex = false;
        int currentFilePosition = mMediaPlayer.getCurrentPosition();

        if (currentBook != null && currentFilePosition != -1) {
            if (currentBook.parts().get(currentPartIndex).isM4b()) {
                // find the correct part for the new file location and modify the part position so that it's relative to that part.
                while (currentFilePosition > currentBook.parts().get(currentPartIndex).endTimeMillis && currentPartIndex < currentBook.parts().size() - 1) {
                    // New position is not located in the current part, go to next part
                    currentPartIndex++;
                    updatedPartIndex = true;
                }
                currentPartPosition = currentFilePosition - currentBook.parts().get(currentPartIndex).startTimeMillis;
            } else {
                currentPartPosition = currentFilePosition;
            }
        }
        return updatedPartIndex;
    }

    /**
     * The session is built before the player and the controller, because the controller needs the
     * session token and the player's callbacks feed the session state.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG,"Service onCreate");

        mHandler = new Handler();
        mNotificationManager = NotificationManagerCompat.from(this);

        // The initial state advertises only play and play/pause, since nothing is loaded yet.
        mPlaybackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY)
                .build();

        // Before Lollipop the session is given an explicit receiver component for media buttons.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ComponentName kitkatReceiver = new ComponentName(getPackageName(), KitKatBroadcastReceiver.class.getName());
            mMediaSession = new MediaSessionCompat(this, AudiobookService.class.getSimpleName(), kitkatReceiver, null);
        }
        else{
            mMediaSession = new MediaSessionCompat(this, AudiobookService.class.getSimpleName());
        }

        // The callback routes transport controls and media button events to play, pause and the
        // seek methods.
        mMediaSession.setCallback(mMediaSessionCallback);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setPlaybackState(mPlaybackState);

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        initMediaPlayer();

        // The controller is bound to this service's own session token; a failure only logs the
        // stack trace and leaves it null.
        try {
            mMediaController = new MediaControllerCompat(this, mMediaSession.getSessionToken());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the widget before the player is released, saves the current part and position into
     * the book, and closes the listening session for analytics.
     */
    @Override
    public void onDestroy() {
       Log.d(TAG,"Service onDestroy");
        super.onDestroy();

        updateWidgetButton(false);
        resetWidgetContent();

        if(mNotificationManager != null)
            mNotificationManager.cancelAll();

        if (currentBook != null) {
            currentBook.setLastKnownPosition(currentPartIndex, currentPartPosition, true);
            sendAnalyticsReadingTime();
        }

        releaseResources();
    }

    /**
     * Reports the whole seconds since play() started, for example 95000 ms as 95, then clears the
     * start time so the same session is not reported twice.
     */
    private void sendAnalyticsReadingTime() {
        if (sessionStartTime > 0) {
            Analytics.readingTime("LISTENING-TIME", (int)(System.currentTimeMillis() - sessionStartTime) / 1000);
            sessionStartTime = 0;
        }
    }

    /**
     * Every intent, including a null one on restart, is first given to
     * MediaButtonReceiver.handleIntent, which passes media button key events to the session
     * callback; the named actions are then handled. The return value is the default of Service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
       Log.d(TAG,"Service onStartCommand");
        MediaButtonReceiver.handleIntent(mMediaSession, intent);

        if (intent != null && intent.getAction() != null) {
            switch (intent.getAction()) {
                // pause() posts the notification again through updateNotificationAndWidget, so the
                // cancel has to come after it.
                case Constants.ACTION_CLOSE_NOTIFICATION:
                    Analytics.notificationClosed();
                    pause();
                    mNotificationManager.cancelAll();
                    break;

                // The widget button is refreshed after the toggle, so it reflects the new playing
                // state, and even when no book is set.
                case Constants.ACTION_PLAYPAUSE:
                    if (currentBook != null) {
                        if(isPlaying())
                            pause();
                        else
                            play();
                    }
                    updateWidgetButton();
                    break;

                case Constants.ACTION_UPDATE_WHEN_ADDED_WIDGET:
                    updateWidgetContent();
                    break;

                case Constants.ACTION_PLAY:
                    Analytics.notificationPositiveEvent("PLAY");
                    if (currentBook != null) {
                        play();
                    }
                    break;

                case Constants.ACTION_PAUSE:
                    Analytics.notificationPositiveEvent("PAUSE");
                    if (currentBook != null) {
                        pause();
                    }
                    break;

                case Constants.ACTION_REWIND:
                    Analytics.notificationPositiveEvent("REWIND");
                    if (currentBook != null) {
                        rewind();
                    }
                    break;

                case Constants.ACTION_FAST_FORWARD:
                    Analytics.notificationPositiveEvent("FORWARD");
                    if (currentBook != null) {
                        fastForward();
                    }
                    break;

                // For this action the command itself is in an extra of the same name.
                case CMD_NAME:
                    String command = intent.getStringExtra(CMD_NAME);
                    switch (command) {
                        case CMD_PAUSE:
                            pause();
                            break;
                        case CMD_PLAY:
                            play();
                            break;
                        default:
                            break;
                    }
                    MediaButtonReceiver.handleIntent(mMediaSession, intent);
                    break;

                // A media-button intent was already handed to the session above.
                default:
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Shows the pause button while playing and the play button otherwise.
     */
    private void updateWidgetButton(){
        updateWidgetButton(isPlaying());
    }

    /**
     * Sends an explicit broadcast to WidgetProvider with every widget id of that provider, so
     * every placed widget shows the given button state.
     */
    private void updateWidgetButton(boolean pausePlayButton){
        int[] appWidgetIDs;

        Intent playIntent = new Intent(this, WidgetProvider.class);
        playIntent.setAction(Constants.ACTION_UPDATE_PLAYPAUSE_WIDGET);
        playIntent.putExtra(Constants.EXTRA_BUTTON_STATE, pausePlayButton);
        appWidgetIDs = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        playIntent.putExtra("appWidgetIds", appWidgetIDs);
        sendBroadcast(playIntent);
    }

    /**
     * Skip to next and previous are mapped to the forward and rewind jumps, not to part changes,
     * and stop is mapped to pause, so the player is kept.
     */
    private MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            Log.d(TAG, "MediaSessionCompat.Callback onPlay");
            play();
        }

        @Override
        public void onPause() {
            Log.d(TAG, "MediaSessionCompat.Callback onPause");
            pause();
        }

        @Override
        public void onStop() {
            pause();
        }

        @Override
        public void onFastForward() {
            Log.d(TAG, "MediaSessionCompat.Callback onFastForward");
            fastForward();
        }

        @Override
        public void onRewind() {
            Log.d(TAG, "MediaSessionCompat.Callback onRewind");
            rewind();
        }

        @Override
        public void onSkipToNext() {
            Log.d(TAG, "MediaSessionCompat.Callback onSkipToNext");
            fastForward();
        }

        @Override
        public void onSkipToPrevious() {
            Log.d(TAG, "MediaSessionCompat.Callback onSkipToPrevious");
            rewind();
        }
    };

    /**
     * Local binder: clients in the same process get this service instance and call its methods
     * directly.
     */
    class AudiobookBinder extends Binder {
        AudiobookService getService(){
            return AudiobookService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return audiobookBind;
    }

    /**
     * Values are clamped first, so 3.0 becomes 2.0 and 0.2 becomes 0.5. While playing, the speed
     * is applied live and saved only if the player accepts it. Otherwise the player is stopped and
     * the speed saved, and the next play() applies it while loading. With no book, only the
     * notification, widget and status broadcast are refreshed.
     */
    @TargetApi(Build.VERSION_CODES.M)
    void setReadingSpeed(float readingSpeed){
        // The MediaPlayer API only accepts values between 0.5 and 2.0, so force them to be so
        if(readingSpeed < 0.5f)
            readingSpeed = 0.5f;
        else if(readingSpeed > 2.0f)
            readingSpeed = 2.0f;

        if(currentBook != null) {
            if (mMediaPlayer != null) {
                if(mMediaPlayer.isPlaying()) {
                    try {
                        Log.d(TAG, "New reading speed: " + readingSpeed);
                        mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(readingSpeed));
                        currentBook.setReadingSpeed(readingSpeed, false);
                    } catch (IllegalStateException | IllegalArgumentException e) {
                        Log.d(TAG, "mMediaPlayer.setPlaybackParams FAILED");
                    }
                }
                else{
                    // A stopped player can't resume, so the next play() reloads it at the saved
                    // position with the new speed.
                    mMediaPlayer.stop();
                    isPaused = false;
                    currentBook.setReadingSpeed(readingSpeed, false);
                }
            }
            else {
                currentBook.setReadingSpeed(readingSpeed, false);
            }
        }
        updateNotificationAndWidget();
        sendReadingSpeedStatus();
    }

    /**
     * Compares exactly with 1, so any stored speed other than exactly 1.0 counts as changed.
     */
    boolean isDefaultReadingSpeed(){
        Log.d(TAG, "currentBook.getReadingSpeed() : " + currentBook.getReadingSpeed());
        return currentBook.getReadingSpeed() == 1;
    }

    /**
     * Asks the system only when focus is not already held; the result is whether focus is held
     * after the call.
     */
    private boolean requestAudioFocus() {
       Log.d(TAG,"requestAudioFocus");
        if (!mAudioFocusGranted) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = true;
            }
        }
        return mAudioFocusGranted;
    }

    /**
     * The flag is cleared only when the system confirms the release, so a refused release leaves
     * it set.
     */
    private void abandonAudioFocus() {
       Log.d(TAG,"abandonAudioFocus");
        if (mAudioFocusGranted) {
            if (mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                mAudioFocusGranted = false;
            }
        }
    }

    /**
     * The receiver pauses on the pause action or on the generic action with a pause command, plays
     * on the play counterparts, and pauses when audio output becomes noisy, for example when
     * headphones are unplugged. Registration happens only while no receiver is registered.
     */
    private void setupBroadcastReceiver() {
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String cmd = intent.getStringExtra("command");
               Log.d(TAG,"mIntentReceiver.onReceive " + action + " / " + cmd);
                // && binds tighter than ||, so each test reads as the dedicated action, or the
                // generic action with a matching command extra.
                if (PAUSE_SERVICE_CMD.equals(action)
                        || SERVICE_CMD.equals(action) && CMD_PAUSE.equals(cmd)) {
                    pause();
                }
                if (PLAY_SERVICE_CMD.equals(action)
                        || SERVICE_CMD.equals(action) && CMD_PLAY.equals(cmd)) {
                    play();
                }
                if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                   Log.d(TAG,"ACTION_AUDIO_BECOMING_NOISY");
                    pause();
                }
            }
        };
        if (!mReceiverRegistered) {
            IntentFilter commandFilter = new IntentFilter();
            commandFilter.addAction(SERVICE_CMD);
            commandFilter.addAction(PAUSE_SERVICE_CMD);
            commandFilter.addAction(PLAY_SERVICE_CMD);
            commandFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            registerReceiver(mIntentReceiver, commandFilter);
            mReceiverRegistered = true;
        }
    }

    private void unregisterBroadcastReceiver() {
        if (mReceiverRegistered) {
            unregisterReceiver(mIntentReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Only while other audio is playing, sends the generic command with the stop extra to other
     * players listening for it; play() calls this before registering its own receiver.
     */
    private void forceMusicStop() {
        if (mAudioManager.isMusicActive()) {
            Intent intentToStop = new Intent(SERVICE_CMD);
            intentToStop.putExtra(CMD_NAME, CMD_STOP);
            sendBroadcast(intentToStop);
        }
    }

    /**
     * A new player holds a partial wake lock while playing, so playback continues with the screen
     * off. An existing one is reset to the idle state, which is needed before setDataSource can be
     * called again.
     */
    private void initMediaPlayer() {
        if (mMediaPlayer == null) {
            Log.d(TAG, "initMediaPlayer: new MediaPlayer()");
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnCompletionListener(this);
        } else {
            Log.d(TAG, "initMediaPlayer: mMediaPlayer.reset()");
            mMediaPlayer.reset();
        }
    }

    /**
     * prepare() is synchronous, so the player is ready when this returns true and onPrepared has
     * nothing to do. A failed data source or prepare is reported as the player reports its own
     * errors, and returns false so that nothing seeks or starts the unloaded player.
     */
    private boolean loadAndPrepareMediaPlayer() {
        if (currentBook != null) {
            try {
                // For an m4b chapter this loads the whole file; seekInPart then adds the chapter's
                // start offset.
                mMediaPlayer.setDataSource(currentBook.parts().get(currentPartIndex).path);
            } catch (Exception e) {
               Log.d(TAG,"Error setting data source - " + e);
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return false;
            }

            // The speed is set before prepare, and only when it differs from 1.0, so books at
            // normal speed never call setPlaybackParams.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                float readingSpeed = currentBook.getReadingSpeed();
                if(readingSpeed != 1.0f){
                    try {
                        mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(readingSpeed));
                    } catch (IllegalStateException e) {
                       Log.d(TAG,"mMediaPlayer.setPlaybackParams FAILED, resetting reading speed for this book");
                        // setting the speed probably made the mediaplayer go into an invalid state. Reset the reading speed just in case for these media types
                        currentBook.setReadingSpeed(1.0f, false);
                    }
                }
            }

            try {
                // prepare() blocks the calling thread until the file is loaded.
                mMediaPlayer.prepare();
            } catch (IOException | IllegalStateException e) {
                e.printStackTrace();
                onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
                return false;
            }
        }
        // With no book nothing is loaded, and true is still returned.
        return true;
    }

    /**
     * Choosing the book that is already loaded keeps the player and the live position, and only
     * takes the caller's copy of the book, so that the positions saved later reach the list that
     * holds it. A new book resumes at its saved part and position. A null book clears the state
     * without touching the player.
     */
    public void setBook(Book newBook) {
       Log.d(TAG,"PROFILE: setBook()");
        if (newBook != null) {
            // Books are matched by path, not by object identity.
            if (currentBook != null && newBook.path().equals(currentBook.path())) {
               Log.d(TAG,"The same book was chosen again, keeping the live position");
                currentBook = newBook;
            } else {
                // Pausing first saves the old book's position through pause(), before currentBook
                // is replaced.
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                   Log.d(TAG,"Pausing current book");
                    pause();
                }
                // The player must be back in the idle state before the new book's data source is
                // set.
                initMediaPlayer();
               Log.d(TAG,"SetBook newBook: " + newBook.name() +
                                  "newtPartIndex: " + newBook.lastKnownPartIndex() +
                                  " newPartPosition: " + newBook.lastKnownPosition());
                currentBook = newBook;
                currentPartIndex =  newBook.lastKnownPartIndex();
                currentPartPosition = newBook.lastKnownPosition();
                // The saved position is sought only after a successful load; on failure onError
                // has already reset the player and told the activity.
                if (loadAndPrepareMediaPlayer()) {
                    seekInPart(currentPartPosition);
                }
                sendPartUpdate();
                sendReadingSpeedStatus();
                updateNotificationAndWidget();
                // An active session receives media button events and transport controls.
                mMediaSession.setActive(true);
            }
        }
        else{
            // The player keeps whatever it had loaded; only the book state and the notification
            // and widget are cleared.
            currentBook = null;
            currentPartIndex = 0;
            currentPartPosition = 0;
            updateNotificationAndWidget();
        }
    }

    /**
     * Plays the given part from its start.
     */
    void setPartAndPlay(int newPartIndex) {
        if (currentBook != null) {
            setPartAndPlay(newPartIndex, 0);
        }
    }

    /**
     * Within one m4b file the player is paused without pause()'s rewind or position save, then
     * seeks, and isPaused lets play() resume without reloading. For a different file isPaused is
     * cleared, so play() reloads at the new part and position. For example, moving between
     * chapters 3 and 4 of one m4b seeks, and moving between two mp3 parts reloads. An index out of
     * range changes nothing before play() runs.
     */
    void setPartAndPlay(int newPartIndex, int newPartPosition) {
        if (newPartIndex >= 0 && newPartIndex < currentBook.parts().size()) {
            mHandler.removeCallbacks(timeTickRunnable);
            // The player check comes first, so isSameM4bFile is only consulted when a player
            // exists.
            if (mMediaPlayer != null && isSameM4bFile(currentPartIndex, newPartIndex)) {
               Log.d(TAG,"Old partIndex (" + currentPartIndex + ") and new partIndex (" + newPartIndex + ") are located in the same file");
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    isPaused = true;
                    mPlaybackState = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_PAUSED, 0, 1f)
                            .build();

                    mMediaSession.setPlaybackState(mPlaybackState);
                }
                currentPartIndex = newPartIndex;
                currentPartPosition = newPartPosition;
                seekInPart(currentPartPosition);
            } else {
               Log.d(TAG,"Loading new file containing part index (" + newPartIndex + ")");
                // A different file is loaded by play() at the new position, even from a pause.
                currentPartIndex = newPartIndex;
                currentPartPosition = newPartPosition;
                isPaused = false;
            }

            updateNotificationAndWidget();
        }
        play();
    }

    /**
     * True whenever both parts share a path, which includes passing the same index twice.
     */
    private boolean isSameM4bFile(int firstIndex, int secondIndex){
        return currentBook.parts().get(firstIndex).path.equals(currentBook.parts().get(secondIndex).path);
    }

    /**
     * Reloads and seeks to currentPartPosition unless this is a plain resume of a paused player. A
     * part that fails to load is reported and not played.
     */
    public void play() {
       Log.d(TAG, "inside mediaplayer is null");
        // A reload happens when there is no player, when it is already playing (restarting from
        // currentPartPosition), or when it is not in a resumable pause. Only a paused player with
        // its file loaded is resumed in place.
        if (mMediaPlayer == null || mMediaPlayer.isPlaying() || !isPaused) {
            initMediaPlayer();
            if (!loadAndPrepareMediaPlayer()) {
                return;
            }
            seekInPart(currentPartPosition);
        }

        // Focus is requested only when not held. Once granted, other music is asked to stop and
        // the command receiver is registered; start() runs whether or not focus was granted.
        if (!mAudioFocusGranted) {
            if (requestAudioFocus()) {
                forceMusicStop();
                setupBroadcastReceiver();
            }
        }

        mMediaPlayer.start();
        isPaused = false;
        // Each play opens a new listening session, which the next pause or onDestroy reports.
        sessionStartTime = System.currentTimeMillis();
       
        // While playing, the session advertises pause, forward, rewind and both skips, which the
        // callback maps to the seek methods.
        mPlaybackState = new PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_PLAYING, mMediaPlayer.getCurrentPosition(), 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_REWIND | PlaybackStateCompat.ACTION_PAUSE)
                .build();
        
        mMediaSession.setPlaybackState(mPlaybackState);
        Intent playingIntent = new Intent("service_to_activity");
        playingIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_PLAY);
        LocalBroadcast.send(playingIntent);
        sendPartUpdate();
        updateNotificationAndWidget();
        // Starts the one-second tick at once; pause, seek and error remove it again.
        mHandler.post(timeTickRunnable);
    }

    /**
     * A user pause, which steps back when the rewind-after-pause preference is on.
     */
    void pause(){
        pause(true);
    }

    /**
     * Acts only while a player exists and is playing, with or without focus, as play() starts
     * either way. The paused broadcast and the notification refresh are sent in every case.
     */
    private void pause(boolean rewindAfterPause) {
        Log.d(TAG,"pause()");
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                // Ticks are stopped first so that a pending tick can't overwrite the position
                // saved below.
                mHandler.removeCallbacks(timeTickRunnable);
                mMediaPlayer.pause();
                isPaused = true;
                if (rewindAfterPause) {
                    // Steps back from currentPartPosition as last set by a tick or seek, for
                    // example from 45000 to 42000, before the player position is read below.
                    rewindAfterPause();
                }
                sendAnalyticsReadingTime();
                mPlaybackState = new PlaybackStateCompat.Builder()
                        .setState(PlaybackStateCompat.STATE_PAUSED, mMediaPlayer.getCurrentPosition(), 1f)
                        .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY)
                        .build();

                mMediaSession.setPlaybackState(mPlaybackState);
                // The position is read back from the player after the rewind, so the saved value
                // includes the step back.
                updateCurrentPartIndexAndPosition();
                if (currentBook != null) {
                    currentBook.setLastKnownPosition(currentPartIndex, currentPartPosition, true);
                }
            }
        }
        Intent pausedIntent = new Intent("service_to_activity");
        pausedIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_PAUSE);
        LocalBroadcast.send(pausedIntent);
        updateNotificationAndWidget();
    }

    /**
     * Called on permanent focus loss. It gives up focus, saves the position into the book, reports
     * the stopped state, and releases the player; the next play() sees a null player and reloads
     * from the saved position.
     */
    private void stop() {
       Log.d(TAG,"stop()");
        if (mAudioFocusGranted) {
            abandonAudioFocus();
        }
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            updateCurrentPartIndexAndPosition();
            if(currentBook != null) {
                currentBook.setLastKnownPosition(currentPartIndex, currentPartPosition, true);
            }
            mPlaybackState = new PlaybackStateCompat.Builder()
                    .setState(PlaybackStateCompat.STATE_STOPPED, 0, 1f)
                    .build();

            mMediaSession.setPlaybackState(mPlaybackState);
            Intent stoppedIntent = new Intent("service_to_activity");
            // The activity is sent the same message as for a pause.
            stoppedIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_PAUSE);
            LocalBroadcast.send(stoppedIntent);
            updateNotificationAndWidget();

            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if(mHandler != null) {
            mHandler.removeCallbacks(timeTickRunnable);
        }
        unregisterBroadcastReceiver();
    }

    /**
     * Moves to the next part and plays it from its start through setPartAndPlay.
     */
    private void playNext() {
        if (currentBook != null) {
            if (currentPartIndex > currentBook.parts().size() - 1) {
                currentPartIndex = 0;
            } else {
                setPartAndPlay(currentPartIndex + 1);
            }
        }
    }

    /**
     * The rewind amount is stored as a string in milliseconds with a default of 10000; a
     * non-numeric value makes Integer.valueOf throw NumberFormatException. seekInPart clamps the
     * target, so from position 4000 a 10000 rewind lands at 0 and does not enter the previous
     * part.
     */
    void rewind() {
        SharedPreferences sharedPrefs = AudiobookApplication.get().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        String rewindPref = sharedPrefs.getString(getString(R.string.prefs_rewind_amount), "10000");

        seekInPart(currentPartPosition - Integer.valueOf(rewindPref));
    }

    /**
     * Defaults to on when the preference has never been set.
     */
    void rewindAfterPause(){
        SharedPreferences sharedPrefs = AudiobookApplication.get().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        boolean rewindPref = sharedPrefs.getBoolean(getString(R.string.prefs_rewind_after_pause), true);

       Log.d(TAG,"Rewind: " + rewindPref + " in service");
        if (rewindPref){
            seekInPart(currentPartPosition - REWIND_AFTER_PAUSE_AMOUNT);
        }
    }

     /**
      * Clamped at the end of the current part: at 55000 in a 60000 part, a 10000 jump lands at
      * 60000.
      */
     public void fastForward() {
         SharedPreferences sharedPrefs = AudiobookApplication.get().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
         String fastForwardPref = sharedPrefs.getString(getString(R.string.prefs_fast_forward_amount), "10000");

         seekInPart(currentPartPosition + Integer.valueOf(fastForwardPref));
    }

    /**
     * Does nothing when there is no player; otherwise sets both channels to silent or to full
     * volume.
     */
    public void mute(boolean isMuted) {
        if (mMediaPlayer != null)
            if (isMuted)
                mMediaPlayer.setVolume(0f, 0f);
            else
                mMediaPlayer.setVolume(1f, 1f);
    }

    /**
     * The time is in milliseconds and only counts down while ticks run, that is while playing.
     */
    public void startSleepTimer(int time) {
        remainingSleepTimeMillis = time;
        sleepTimerIsActive = true;
        sendSleepTimerStatus();
    }

    /**
     * Sets the remaining time to the rest of the current part, for example 600000 minus 450000
     * gives 150000; each tick recomputes it from the live position.
     */
    public void startSleepTimerEndOfChapter(){
        remainingSleepTimeMillis = currentBook.parts().get(currentPartIndex).durationMillis - currentPartPosition;
        sleepTimeEndOfChapter = true;
        sleepTimerIsActive = true;
        sendSleepTimerStatus();
    }

    /**
     * Clears both timer modes and tells the activity.
     */
    public void stopSleepTimer(){
        sleepTimeEndOfChapter = false;
        sleepTimerIsActive = false;
        remainingSleepTimeMillis = 0;
        sendSleepTimerStatus();
    }

    public boolean isSleepTimerActive(){
        return sleepTimerIsActive;
    }

    /**
     * This method will lower the volume of the mediaPlayer in a logarithmic way in 50 steps, then pause playback.
     * @param maxTime the maximum time of fade out
     */
    private void fadeOutAfterSleepTimer(int maxTime){


        // With maxTime 20000 each step is 400 ms. Volume is 1 minus log(50 - step) / log(50): step
        // 49 gives 1.0, step 25 about 0.18 and step 0 gives 0. After step 0 playback pauses and
        // full volume is restored, as it is when playback was paused during the fade.
        final int fadeOutIntervalMillis = maxTime/50;

        // A fresh handler per fade, so each fade runs its own chain of steps; the first step runs
        // after one interval, not at once.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            // The step counter lives in the runnable, so 50 steps are taken, from 49 down to 0.
            int currentVolumeStep = 49;

            @Override
            public void run() {

                // The fade stops stepping, back at full volume, as soon as playback is no longer
                // playing.
                if(mMediaPlayer != null && isPlaying()) {
                    float fadeOutVolume = (float)(Math.log(50-currentVolumeStep)/Math.log(50));
                    mMediaPlayer.setVolume(1 - fadeOutVolume, 1 - fadeOutVolume);
                    Log.d(TAG, "ORIN new fadeOutVolume: " + (1 - fadeOutVolume));
                    currentVolumeStep--;
                    if (currentVolumeStep >= 0) {
                        handler.postDelayed(this, fadeOutIntervalMillis);
                    } else {
                        // pause() at the end of the fade steps back when that preference is on,
                        // and the full volume is restored afterwards for the next play.
                        pause();
                        mMediaPlayer.setVolume(1, 1);
                    }
                } else if(mMediaPlayer != null) {
                    mMediaPlayer.setVolume(1, 1);
                }
            }
        }, fadeOutIntervalMillis);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d(TAG,"onAudioFocusChange");
        switch(focusChange){
            // Resumes only if a transient loss paused playback, so a pause made by the user is not
            // undone.
            case AudioManager.AUDIOFOCUS_GAIN:{ //gaining and regaining focus after transient loss
               Log.d(TAG,"AUDIOFOCUS_GAIN");
                if (playAfterGain) {
                    play();
                    playAfterGain = false;
                }
                break;}
            case AudioManager.AUDIOFOCUS_LOSS:{
               Log.d(TAG,"AUDIOFOCUS_LOSS");
                // A permanent loss releases the player and focus through stop().
                stop();
                break;}
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:{
               // No break here, so a transient loss runs into the next case and is handled by
               // pausing, the same as a duckable loss.
               Log.d(TAG,"AUDIOFOCUS_LOSS_TRANSIENT");
            }
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:{
               Log.d(TAG,"AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // playAfterGain is set only when something was playing, so a later gain does not
                // start playback that was already paused.
                if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    pause();
                    playAfterGain = true;
                }
                break;}
            case AudioManager.AUDIOFOCUS_REQUEST_FAILED:{
               Log.d(TAG,"AUDIOFOCUS_REQUEST_FAILED");
                break;}
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:{
               Log.d(TAG,"AUDIOFOCUS_GAIN_TRANSIENT");
                break;}
            case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:{
               Log.d(TAG,"AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK");
                break;}
            default:
                break;
        }
    }

    /**
     * Called when the player reaches the end of the loaded file. At the last part playback ends,
     * the display is moved to the part's end and any sleep timer is cleared. Earlier, an
     * end-of-chapter timer stops playback here; otherwise the next part plays.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (currentBook != null) {
            if (currentBook != null && currentPartIndex >= currentBook.parts().size() - 1) {
                // false keeps pause() from stepping back, and the paused broadcast and
                // notification refresh are still sent.
                pause(false);
                sendOnCompletionTimeTick();
                Intent playingIntent = new Intent("service_to_activity");
                playingIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_ONCOMPLETION);
                LocalBroadcast.send(playingIntent);

                if(isSleepTimerActive()){
                    stopSleepTimer();
                }
            }
            else{
                if(isSleepTimerActive() && sleepTimeEndOfChapter) {
                    stopSleepTimer();
                    pause(false);
                }
                else{
                    playNext();
                }
            }
        }
    }

    /**
     * Stops ticks, returns the player to the idle state and tells the activity. Returning false
     * tells MediaPlayer the error was not handled, which per its contract leads to onCompletion
     * for errors raised by the player itself; the return value is ignored when
     * loadAndPrepareMediaPlayer calls this directly.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        mHandler.removeCallbacks(timeTickRunnable);
        mediaPlayer.reset();
        Intent errorIntent = new Intent("service_to_activity");
        errorIntent.putExtra("mp_message", LocalBroadcast.MEDIAPLAYER_ONERROR);
        LocalBroadcast.send(errorIntent);
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    /**
     * Built once, when a notification is first needed. The play/pause and rewind actions are kept
     * in fields so later updates can change them in place. Compact view shows actions 1 and 2,
     * rewind and play/pause, and hides clear at index 0. Tapping the notification opens
     * MainActivity above any existing copy.
     */
    private void createNotification() {
        mNotificationBuilder = new NotificationCompat.Builder(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("key-app-started-notification", "NOTIFICATION");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        playPauseAction = createAction(R.drawable.ic_action_play, "Play", CMD_PLAY);
        rewindAction = createAction(R.drawable.ic_rewind, "Rewind", Constants.ACTION_REWIND);

        mNotificationBuilder.setPriority(Notification.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.MediaStyle()
                        .setMediaSession(mMediaSession.getSessionToken())
                        .setShowActionsInCompactView(1, 2))
                .addAction(createAction(R.drawable.ic_action_clear, "Clear", Constants.ACTION_CLOSE_NOTIFICATION))
                .addAction(rewindAction)
                .addAction(playPauseAction)
                .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setAutoCancel(true)
                .setOngoing(true);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
        }
        else{
            mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_icon);
        }

       Log.d(TAG, "mPlaybackState.getPosition(): " + mPlaybackState.getPosition());
    }

    /**
     * The amount is compared as the exact string "10000", the preference default, to choose
     * between the two rewind icons.
     */
    private void updateRewindIcon(){
        SharedPreferences sharedPrefs = AudiobookApplication.get().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        String rewindPref = sharedPrefs.getString(getString(R.string.prefs_rewind_amount), "10000");

        if(rewindPref.equals("10000")){
            rewindAction.icon = R.drawable.ic_action_reply;
        }
        else{
            rewindAction.icon = R.drawable.ic_rewind_white;
        }
    }

    /**
     * The widgets are always refreshed. The notification is posted only when enabled and a book is
     * set, and each post decodes the cover art again for the notification and the lock screen.
     */
    private void updateNotificationAndWidget() {
        updateWidgetButton();
        updateWidgetContent();

        if (mShowNotification && currentBook != null) {

            if (mNotificationBuilder == null) {
                createNotification();
            }

            mNotificationBuilder.setTicker(currentBook.parts().get(currentPartIndex).name)
                    .setContentTitle(currentBook.parts().get(currentPartIndex).name)
                    .setContentText(currentBook.name())
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setLargeIcon(getBookArt(NOTIFICATION_ART));
            setLockscreenArtWork();

            updateRewindIcon();

            setPlayPauseAction();

            mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
        } else {
            mNotificationManager.cancelAll();
        }
    }

    /**
     * On API levels above KitKat with the preference on, the cover goes to the session as album
     * art; otherwise empty metadata clears any art shown before.
     */
    private void setLockscreenArtWork() {
        SharedPreferences sharedPrefs = AudiobookApplication.get().getSharedPreferences("SHARED_PREFS", Context.MODE_PRIVATE);
        boolean displayArtWork = sharedPrefs.getBoolean(getString(R.string.prefs_display_art_work), true);

        if (displayArtWork && Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            MediaMetadataCompat mediaMetadata = new MediaMetadataCompat.Builder()
                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, getBookArt(LOCKSCREEN_ART))
                    .build();

            mMediaSession.setMetadata(mediaMetadata);
        } else {
            mMediaSession.setMetadata(new MediaMetadataCompat.Builder().build());
        }
    }

    /**
     * Without a book the widget gets only a placeholder part title, with no book title or cover.
     */
    private void updateWidgetContent() {
       Log.d(TAG,"Service updateWidgetContent");

        Intent bookIntent = new Intent(this, WidgetProvider.class);
        bookIntent.setAction(Constants.ACTION_REFRESH_WIDGET);
        if(currentBook != null) {
            bookIntent.putExtra("book_title", currentBook.name());
            bookIntent.putExtra("book_part", currentBook.parts().get(currentPartIndex).name);
            bookIntent.putExtra("book_cover", currentBook.imagePath());
        }
        else{
            bookIntent.putExtra("book_part", "Audiobook Player");
        }
        int[] appWidgetIDs = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        bookIntent.putExtra("appWidgetIds", appWidgetIDs);
        sendBroadcast(bookIntent);
    }

    /**
     * Sends empty title and cover so the widget drops the last book when the service is destroyed.
     */
    private void resetWidgetContent(){
       Log.d(TAG,"Service updateWidgetContent");

        Intent bookIntent = new Intent(this, WidgetProvider.class);
        bookIntent.setAction(Constants.ACTION_REFRESH_WIDGET);
        bookIntent.putExtra("book_title", "");
        bookIntent.putExtra("book_part", "Audiobook Player");
        bookIntent.putExtra("book_cover", "");

        int[] appWidgetIDs = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), WidgetProvider.class));
        bookIntent.putExtra("appWidgetIds", appWidgetIDs);
        sendBroadcast(bookIntent);
    }

    /**
     * Progress is the part position in percent, for example 30000 of 120000 ms gives 25. The long
     * multiplication keeps positions past about 21 million ms from overflowing int. Any exception,
     * such as division by a zero duration, skips that update.
     */
    private void updateNotificationTime() {
        if (mNotificationBuilder != null && mShowNotification) {
            try {
                mNotificationBuilder.setProgress(100, (int) (currentPartPosition * 100L / currentBook.parts().get(currentPartIndex).durationMillis), false);
                mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Notification art is capped at 200 px; lock screen art at the screen width. The default
     * resource is used when the book has no image path, the file is missing, or decoding returns
     * null. Callers ensure currentBook is set.
     */
    private Bitmap getBookArt(String type) {
        int artMaxSize;
        int defaultArt;
        Bitmap bitmapArt = null;

        if (type.equals(NOTIFICATION_ART)) {
            artMaxSize = 200;
            defaultArt = R.drawable.audiobook_icon_large;
        } else {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            artMaxSize = displaymetrics.widthPixels;
            defaultArt = R.drawable.lockscreen_deafault_art;
        }

        if (currentBook.imagePath() != null) {
            File imgFile = new File(currentBook.imagePath());

            if (imgFile.exists()) {
                bitmapArt = BitmapUtils.decodeSampledBitmapFromFilePath(currentBook.imagePath(), artMaxSize, artMaxSize);
            }
        }
        if(bitmapArt == null){
            bitmapArt = BitmapUtils.decodeSampledBitmapFromResource(getResources(), defaultArt, artMaxSize, artMaxSize);
        }

        return bitmapArt;
    }

    private android.support.v4.app.NotificationCompat.Action createAction(int icon, String title, String intentAction){
        return new android.support.v4.app.NotificationCompat.Action.Builder(icon, title, getPendingIntent(intentAction)).build();
    }

    /**
     * While playing, the button becomes pause and the chronometer runs only at speed 1, since a
     * chronometer advances in real time and would drift from the position at other speeds.
     * Otherwise the button becomes play and the chronometer is hidden.
     */
    private void setPlayPauseAction(){
        if(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING){
            playPauseAction.icon = R.drawable.ic_action_pause;
            playPauseAction.title = "Pause";
            playPauseAction.actionIntent = getPendingIntent(CMD_PAUSE);

            //Start chronometer and set position
            if(currentBook.getReadingSpeed() == 1F){
                mNotificationBuilder.setWhen(System.currentTimeMillis() - currentPartPosition)
                        .setShowWhen(true)
                        .setUsesChronometer(true);
            }
            else{
                mNotificationBuilder.setShowWhen(false)
                        .setUsesChronometer(false);
            }
        }
        else{
            playPauseAction.icon = R.drawable.ic_action_play;
            playPauseAction.title = "Play";
            playPauseAction.actionIntent = getPendingIntent(CMD_PLAY);

            //stop chronometer and set no position
            mNotificationBuilder.setShowWhen(false)
                    .setUsesChronometer(false);
        }
    }
    /**
     * Every action uses request code 1 with no flags; the PendingIntents still differ because
     * intent matching compares the action.
     */
    private PendingIntent getPendingIntent(String action) {
        Intent notificationIntent = new Intent(this, AudiobookService.class);
        notificationIntent.setAction(action);
        return PendingIntent.getService(getApplicationContext(), 1 , notificationIntent, 0);
    }

    /**
     * A single instance, so removeCallbacks cancels any pending tick before a new one is posted.
     */
    private TimeTickRunnable timeTickRunnable = new TimeTickRunnable();

    /**
     * Each run resyncs the part and position from the player, broadcasts them and reposts itself
     * after TICK_INTERVAL. It stops reposting when the player or book is gone, or when the sleep
     * timer expires and the fade starts; play() starts it again.
     */
    private class TimeTickRunnable implements Runnable{
        @Override
        public void run() {
            if (mMediaPlayer != null && currentBook!=null) {
                boolean partIndexWasUpdated = updateCurrentPartIndexAndPosition();
                if (partIndexWasUpdated) {
                    sendPartUpdate();
                    updateNotificationAndWidget();
                }
                sendTimeTick();
                updateNotificationTime();

                if(sleepTimerIsActive) {
                    if(sleepTimeEndOfChapter){
                        // A tick that crossed into the next m4b chapter has reached the end of the
                        // timed one.
                        remainingSleepTimeMillis = partIndexWasUpdated ? 0 : currentBook.parts().get(currentPartIndex).durationMillis - currentPartPosition;
                    }
                    else {
                        // For example 5000 remaining becomes 4000 after one tick.
                        remainingSleepTimeMillis = remainingSleepTimeMillis - TICK_INTERVAL;
                    }

                    if(remainingSleepTimeMillis <= 0){
                        sleepTimerIsActive = false;
                        sendSleepTimerStatus();
                        fadeOutAfterSleepTimer(20000);
                    }
                    else{
                        mHandler.postDelayed(timeTickRunnable, TICK_INTERVAL);
                    }
                }
                else {
                    mHandler.postDelayed(timeTickRunnable, TICK_INTERVAL);
                }
            }
        }
    }



    /**
     * The raw file position from the player, not relative to the part; the player must exist.
     */
    public int getPosition(){
        return mMediaPlayer.getCurrentPosition();
    }

    /**
     * The duration of the whole loaded file, which for m4b covers every chapter; the player must
     * exist.
     */
    public int getDuration(){
        return mMediaPlayer.getDuration();
    }

    /**
     * False when there is no player.
     */
    boolean isPlaying() {
        if (mMediaPlayer != null)
            return mMediaPlayer.isPlaying();
        else
            return false;
    }

    /**
     * Takes a file-relative position and clamps it to the file, so -500 becomes 0. While playing,
     * an immediate tick resyncs the part and position. While paused no tick is running, so the
     * resync, the end-of-chapter time and the tick broadcast are done here.
     */
    private void seekInFile(int newPosition) {
        mHandler.removeCallbacks(timeTickRunnable);

        if (mMediaPlayer != null) {
            if (newPosition < 0)
                newPosition = 0;
            else if (newPosition > mMediaPlayer.getDuration())
                newPosition = mMediaPlayer.getDuration();

            mMediaPlayer.seekTo(newPosition);
            if (mMediaPlayer.isPlaying()) {
                mHandler.post(timeTickRunnable);
            } else {
                if (updateCurrentPartIndexAndPosition()) {
                    sendPartUpdate();
                }

                if(isSleepTimerActive() && sleepTimeEndOfChapter){
                    remainingSleepTimeMillis = currentBook.parts().get(currentPartIndex).durationMillis - currentPartPosition;
                }

                sendTimeTick();
            }
            updateNotificationAndWidget();
        }
    }

    /**
     * Clamps to the current part, then adds its start offset: for a part starting at 60000 and
     * lasting 60000, -5000 seeks the file to 60000 and 70000 to 120000. Because of this clamp,
     * seeks through here never leave the current part backward.
     */
    void seekInPart(int newPartPosition) {
        if (currentBook != null) {
            if (newPartPosition < 0) {
                newPartPosition = 0;
            } else if (newPartPosition > currentBook.parts().get(currentPartIndex).durationMillis) {
                newPartPosition = currentBook.parts().get(currentPartIndex).durationMillis;
            }
            seekInFile(currentBook.parts().get(currentPartIndex).startTimeMillis + newPartPosition);
        }
    }

    /**
     * Releases the player and the session and nulls them, so the null checks elsewhere skip them,
     * then gives up focus and the receiver.
     */
    private void releaseResources() {
        if (mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }

        abandonAudioFocus();
        unregisterBroadcastReceiver();
    }
}
