/*
 * Runs the playback service under Robolectric against a two-part book scanned from external
 * storage. Each test reaches the service the way Android would: a notification action, a widget
 * tap or a media button each starts the service with an intent, which deliverStartedIntent passes
 * to onStartCommand; audio focus and noisy-audio events arrive through the listener and broadcasts
 * the service registered. Because the looper is paused, idle must run after each step before
 * anything is asserted. The service's local broadcasts to the activity are gathered in messages,
 * and preferences are written straight into the shared file the service reads.
 */
package com.mitara.audiobook;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.Library;
import com.mitara.audiobook.book.Lists;
import com.mitara.audiobook.widget.WidgetProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.mitara.audiobook.MainActivityTest.elapse;
import static com.mitara.audiobook.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback service from the entries that Android calls: its notification's actions, the media
 * session, media buttons, the widget, audio focus and the player's own events.
 */
@RunWith(RobolectricTestRunner.class)
public class AudiobookServiceTest {
    /**
     * Each part lasts 40 minutes, or 2,400,000 ms, so positions such as 30000 sit well inside a
     * part.
     */
    static final int PART = LibraryTest.PART;
    private final List<Integer> messages = new ArrayList<>();
    /**
     * Stores each "mp_message" code the service broadcasts to the activity, or 0 when the extra is
     * missing, so a test can check that an event was reported.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messages.add(intent.getIntExtra("mp_message", 0));
        }
    };
    private ServiceController<AudiobookService> controller;
    private AudiobookService service;

    @Before
    public void setUp() throws Exception {
        // Both parts sit in one folder named "Book", so the scan makes one book of two parts, and
        // that name is what the notification and widget show.
        File folder = new File(Environment.getExternalStorageDirectory(), "Book");
        Host.audioFile(folder, "Part 1.mp3", PART);
        Host.audioFile(folder, "Part 2.mp3", PART);
        Scan.initialize().forAudioBooks().run();
        controller = Robolectric.buildService(AudiobookService.class).create();
        service = controller.get();
        // Later tests index parts 0 and 1 of this book, so it has to be loaded before any of them
        // seeks.
        service.setBook(Library.getBooks(false).get(0));
        LocalBroadcastManager.getInstance(getApplication()).registerReceiver(receiver, new IntentFilter("service_to_activity"));
        idle();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(receiver);
    }

    /** Hands the intent that was sent to the service on to it, as Android does. */
    private void deliverStartedIntent() {
        // Running the looper first lets a PendingIntent or broadcast reach the point where it
        // starts the service; only after that is the intent recorded.
        idle();
        Intent intent = shadowOf(getApplication()).getNextStartedService();
        assertEquals(AudiobookService.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records a startService call, so the test itself passes the intent to
        // onStartCommand, with start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    private void seek(int partIndex, int position) {
        service.setPartAndPlay(partIndex, position);
        idle();
    }

    /**
     * Writes under the key that the resource string names, and commit writes at once, so the
     * service reads the new value on its next skip or pause.
     */
    private void prefs(int key, Object value) {
        String name = getApplication().getString(key);
        if (value instanceof Boolean) {
            getApplication().getSharedPreferences("SHARED_PREFS", 0).edit().putBoolean(name, (Boolean) value).commit();
        } else {
            getApplication().getSharedPreferences("SHARED_PREFS", 0).edit().putString(name, (String) value).commit();
        }
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service posts its notification under id 1; null means it has been cancelled.
        return shadowOf(manager).getNotification(1);
    }

    @Test
    public void notificationActionsControlThePlayer() throws Exception {
        service.setShowNotification(true);
        Notification notification = notification();
        assertEquals("Part 1.mp3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Book", notification.extras.getString(Notification.EXTRA_TEXT));
        // Action 0 is Clear, action 1 Rewind and action 2 Play or Pause; the third one's title
        // follows the player's state.
        assertEquals("Play", notification.actions[2].title);

        notification.actions[2].actionIntent.send();
        deliverStartedIntent();
        assertTrue(service.isPlaying());
        assertEquals("Pause", notification().actions[2].title);
        seek(0, 30000);
        notification().actions[1].actionIntent.send();
        deliverStartedIntent();
        // The rewind action steps back the default 10 s: 30000 - 10000 = 20000.
        assertEquals(20000, service.getCurrentPartPosition());

        notification().actions[0].actionIntent.send();
        deliverStartedIntent();
        assertFalse(service.isPlaying());
        // Clear both stops playback and removes the notification.
        assertNull(notification());
    }

    private void pressMediaButton(int keyCode) {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON);
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        getApplication().sendBroadcast(button);
        idle();
        // A key-up event must not start the service, so only the key-down of each press reaches
        // it.
        assertNull(shadowOf(getApplication()).peekNextStartedService());
        button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        getApplication().sendBroadcast(button);
        deliverStartedIntent();
    }

    @Test
    public void mediaButtonsPlayPauseRewindAndFastForward() {
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(service.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        seek(0, 30000);
        // Previous and next act as 10 s skips within the part rather than part changes: 30000 goes
        // back to 20000, then forward to 30000.
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(20000, service.getCurrentPartPosition());
        pressMediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(30000, service.getCurrentPartPosition());
    }

    @Test
    public void theWidgetShowsTheBookAndItsButtonsDriveTheService() throws Exception {
        int widget = shadowOf(AppWidgetManager.getInstance(getApplication())).createWidget(WidgetProvider.class, R.layout.widget_initial_layout);
        // Creating the widget sends an update to the service, which has to run before the widget's
        // views show the book.
        deliverStartedIntent();
        View view = shadowOf(AppWidgetManager.getInstance(getApplication())).getViewFor(widget);
        assertEquals("Book", MainActivityTest.text(view, R.id.widget_book_title));
        assertEquals("Part 1.mp3", MainActivityTest.text(view, R.id.widget_book_part));
        assertNotNull(((ImageView) view.findViewById(R.id.widget_image)).getDrawable());

        view.findViewById(R.id.widget_play_button).performClick();
        deliverStartedIntent();
        assertTrue(service.isPlaying());
        view = shadowOf(AppWidgetManager.getInstance(getApplication())).getViewFor(widget);
        // Once playing, the play button's background is the pause icon.
        assertEquals(R.drawable.ic_action_pause, shadowOf(view.findViewById(R.id.widget_play_button).getBackground()).getCreatedFromResId());
        assertEquals("Book", MainActivityTest.text(view, R.id.widget_book_title));
        seek(0, 30000);
        view.findViewById(R.id.widget_forward_button).performClick();
        deliverStartedIntent();
        // Forward then rewind each move 10 s: 30000 to 40000, then back to 30000.
        assertEquals(40000, service.getCurrentPartPosition());
        view.findViewById(R.id.widget_rewind_button).performClick();
        deliverStartedIntent();
        assertEquals(30000, service.getCurrentPartPosition());

        view.findViewById(R.id.widget_image).performClick();
        // Tapping the cover opens the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void audioFocusAndUnpluggingPauseResumeAndStop() {
        seek(0, 30000);
        AudioManager audio = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The service asked for focus while seeking and playing, so the last request holds its
        // listener.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();

        // A short loss pauses playback, and regaining focus resumes it.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // Unplugged headphones pause; the two music-service command broadcasts play and pause
        // without going through the service's start intents.
        getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.isPlaying());
        getApplication().sendBroadcast(new Intent("com.sec.android.app.music.musicservicecommand.play"));
        idle();
        assertTrue(service.isPlaying());
        getApplication().sendBroadcast(new Intent("com.sec.android.app.music.musicservicecommand.pause"));
        idle();
        assertFalse(service.isPlaying());

        service.play();
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
        // After a lasting loss, a later gain does not resume, and the position is already in
        // books.json: 30000 less three 3000 ms steps back gives 21000.
        assertEquals(21000, Lists.getList("books.json").get(0).lastKnownPosition());

        // Even when the system turns the focus request down, play still starts playback.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        service.play();
        assertTrue(service.isPlaying());
        service.pause();
        assertFalse(service.isPlaying());
    }

    @Test
    public void skipsUseTheSetAmountsWithinThePartAndAPauseStepsBackWhenSetTo() {
        prefs(R.string.prefs_rewind_amount, "30000");
        prefs(R.string.prefs_fast_forward_amount, "60000");
        seek(0, 20000);
        service.rewind();
        idle();
        // With 30 s and 60 s set, rewinding from 20000 stops at 0 rather than going negative, and
        // fast-forwarding then reaches 60000.
        assertEquals(0, service.getCurrentPartPosition());
        service.fastForward();
        idle();
        assertEquals(60000, service.getCurrentPartPosition());
        // Pausing at PART - 1000 steps back 3000 to PART - 4000, and the 60 s skip then stops at
        // the end of part 0 instead of running into part 1.
        seek(0, PART - 1000);
        service.pause();
        service.fastForward();
        idle();
        assertEquals(0, service.getCurrentPartIndex());
        assertEquals(PART, service.getCurrentPartPosition());

        seek(0, 10000);
        service.pause();
        // With the default setting, a pause steps back 3 s, from 10000 to 7000; once that is
        // switched off, play followed by pause leaves 7000 as it is.
        assertEquals(7000, service.getCurrentPartPosition());
        prefs(R.string.prefs_rewind_after_pause, false);
        service.play();
        service.pause();
        assertEquals(7000, service.getCurrentPartPosition());
    }

    @Test
    public void sleepTimersFadeOutAfterTheirTimeOrPauseAtTheEndOfThePart() {
        seek(0, 0);
        service.startSleepTimer(3000);
        // When the 3 s timer runs out it is no longer active and broadcasts code 10, but playback
        // keeps going while the volume fades, and it stops within the next 21 s.
        elapse(3000);
        assertFalse(service.isSleepTimerActive());
        assertTrue(messages.contains(10));
        assertTrue(service.isPlaying());
        elapse(21000);
        assertFalse(service.isPlaying());
        service.play();
        service.startSleepTimer(1000);
        elapse(3000);
        // A pause during a fade, and a play after it, bring the player back to full volume, 1.0.
        service.pause();
        elapse(1000);
        service.play();
        assertEquals(1f, shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "mMediaPlayer")).getLeftVolume(), 0);

        seek(0, PART - 2500);
        // The end-of-chapter timer pauses when part 0 ends, 2.5 s later, and does not move on to
        // part 1.
        service.startSleepTimerEndOfChapter();
        elapse(5000);
        assertFalse(service.isPlaying());
        assertEquals(0, service.getCurrentPartIndex());
    }

    @Test
    public void anEarlierPartsEndPlaysTheNextAndTheLastPartsEndPauses() {
        seek(0, PART - 1000);
        // The 1 s left runs out within the 2 s elapsed. The end of part 0 starts part 1 and keeps
        // playing; the end of part 1, the last, pauses and reports completion.
        elapse(2000);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentPartIndex());

        seek(1, PART - 1000);
        elapse(2000);
        assertFalse(service.isPlaying());
        assertTrue(messages.contains(LocalBroadcast.MEDIAPLAYER_ONCOMPLETION));
    }

    @Test
    public void aPartThatCantBeReadIsReportedAndNotPlayed() {
        seek(1, 0);
        // Only part 0's path fails to open, so the test starts from part 1 and then asks for part
        // 0.
        ShadowMediaPlayer.addException(DataSource.toDataSource(service.getCurrentBook().parts().get(0).path), new IOException("gone"));

        service.setPartAndPlay(0);
        idle();

        // The failed part still becomes the current one, but nothing plays and an error message
        // reaches the activity.
        assertFalse(service.isPlaying());
        assertEquals(0, service.getCurrentPartIndex());
        assertTrue(messages.contains(LocalBroadcast.MEDIAPLAYER_ONERROR));
    }

    @Test
    public void choosingAPartInAnotherFileWhilePausedPlaysThatPart() {
        seek(0, 30000);
        service.pause();

        service.setPartAndPlay(1);

        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentPartIndex());
        // Picking another part while paused starts it from its beginning, position 0.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void aSpeedChosenWhilePausedResumesAtTheSavedPositionAtThatSpeed() {
        seek(0, 30000);
        service.pause();

        service.setReadingSpeed(1.5f);
        service.play();

        assertTrue(service.isPlaying());
        // The pause stepped back from 30000 to 27000; changing the speed while paused keeps that
        // position and plays from it.
        assertEquals(27000, service.getPosition());
        assertEquals(1.5f, service.getCurrentBook().getReadingSpeed(), 0);
        service.setReadingSpeed(3f);
        // Speeds above 2 are stored as 2.
        assertEquals(2f, service.getCurrentBook().getReadingSpeed(), 0);
    }
}
