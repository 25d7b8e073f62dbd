/*
 * Drives MainActivity as a user would, with a bound service Host set up for each test. The helpers
 * play Android's part: started and returnResult build each activity that was asked for and pass
 * its result back; tile, tap and the dialog helpers click real views and then run the paused main
 * looper. Scans run off the main thread, so waitForGrid and scanBooks poll with real sleeps. idle
 * and elapse are shared with the service tests.
 */
package com.mitara.audiobook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.Library;
import com.mitara.audiobook.book.Lists;
import com.mitara.audiobook.book.RawList;
import com.mitara.audiobook.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app as its user drives it: launched as the launcher does, with taps on the real views and
 * each screen's result handed back as Android does.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Forty minutes, shared with LibraryTest, so remaining times read as 39:55 and similar.
     */
    static final int PART = LibraryTest.PART;
    private final File storage = Environment.getExternalStorageDirectory();
    private AudiobookService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Done before each launch, so that binding from MainActivity receives this service's
        // binder.
        service = Host.bindableService();
    }

    /** The local broadcasts outlive a test, so its activity stops taking them. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start and resume, as a launch from the home
        // screen does.
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        activity = controller.get();
        idle();
    }

    /**
     * Runs every task due now on the paused main looper without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void elapse(int millis) {
        // Moves the looper's clock forward, so delayed tasks such as the player's progress, part
        // endings and sleep timers run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void book(String name, int partMillis, int parts) throws Exception {
        // Parts are numbered from 1, as "Part 1.mp3", "Part 2.mp3" and so on.
        for (int i = 1; i <= parts; i++) Host.audioFile(new File(storage, name), "Part " + i + ".mp3", partMillis);
    }

    private List<String> grid() {
        idle();
        List<String> names = new ArrayList<>();
        // Reads each book's name from its bound tile, including the last, Settings tile.
        for (int i = 0; i < gridView().getAdapter().getItemCount(); i++) {
            names.add(text(tile(i), R.id.book_name));
        }
        return names;
    }

    private RecyclerView gridView() {
        return (RecyclerView) activity.findViewById(R.id.book_grid);
    }

    private View tile(int position) {
        // A RecyclerView only holds view holders for laid-out rows, so scrolling and running the
        // looper come first; otherwise the lookup could return null.
        gridView().scrollToPosition(position);
        idle();
        return gridView().findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Starts the activity that the current one asked for, as Android would. */
    private <T extends Activity> T started(Activity from, Class<T> type) {
        // Takes the next activity started for a result and fails if it is of another type.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return started;
    }

    /** Hands a finished activity's result back to MainActivity. */
    private void returnResult(Activity from, Class<? extends Activity> type) {
        // A result is only passed back once the activity has called finish.
        assertTrue(from.isFinishing());
        shadowOf(activity).receiveResult(new Intent(activity, type), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    private void waitForGrid(int size) throws InterruptedException {
        // Polls for up to 500 × 20 ms, 10 s, and returns without failing if the count never
        // matches.
        for (int i = 0; i < 500 && gridView().getAdapter().getItemCount() != size; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private HandleActivity openHandleActivity() {
        // The last tile is Settings, which opens HandleActivity.
        tile(gridView().getAdapter().getItemCount() - 1).performClick();
        return started(activity, HandleActivity.class);
    }

    private View handleRow(HandleActivity handle, int position) {
        RecyclerView rows = (RecyclerView) handle.findViewById(R.id.recycler_view);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private void chooseBook(int position) {
        tile(position).performClick();
        DetailActivity detail = started(activity, DetailActivity.class);
        detail.findViewById(R.id.choose_book_button).performClick();
        returnResult(detail, DetailActivity.class);
    }

    private void scanBooks() throws InterruptedException {
        int tiles = gridView().getAdapter().getItemCount();
        HandleActivity handle = openHandleActivity();
        // Row 1's button starts a scan of the whole storage.
        handleRow(handle, 1).findViewById(R.id.book_unhide_button).performClick();
        returnResult(handle, HandleActivity.class);
        // Waits for the grid to return to its size before the scan, then for that size to change,
        // so the scanned books are in the grid before the test goes on.
        waitForGrid(tiles);
        for (int i = 0; i < 500 && gridView().getAdapter().getItemCount() == tiles; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    private void launchAndChooseBook(int partMillis, int parts) throws Exception {
        book("Book", partMillis, parts);
        launch();
        scanBooks();
        // Position 0 holds the only scanned book, "Book".
        chooseBook(0);
    }

    private ListView dialogList() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app's dialogs are support-library AlertDialogs, so their list is taken from that
        // class.
        return ((android.support.v7.app.AlertDialog) dialog).getListView();
    }

    private void chooseInDialog(int opener, int item) {
        tap(opener);
        ListView list = dialogList();
        // Passing the item's view lets the click handler read the row just as a real tap would.
        list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
        idle();
    }

    @Test
    public void launcherShowsTheExampleBookAndTheSettingsTileInDemoMode() {
        launch();
        assertEquals("[Example Book, Settings]", grid().toString());
        // No book has been chosen, so the player stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
    }

    @Test
    public void scanForBooksFillsTheGrid() throws Exception {
        book("Scanned Book", PART, 2);
        launch();

        scanBooks();

        assertEquals("[Scanned Book, Settings]", grid().toString());
    }

    @Test
    public void addFolderScansTheChosenFolderOnly() throws Exception {
        book("Books/Short Story", 60 * 1000, 1);
        book("Elsewhere/Other", PART, 2);
        launch();
        HandleActivity handle = openHandleActivity();
        // Row 2 opens the folder chooser instead of scanning at once.
        handleRow(handle, 2).findViewById(R.id.title_background).performClick();
        returnResult(handle, HandleActivity.class);
        Intent choose = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<ChooseRootDirectoryActivity> chooserScreen = Robolectric.buildActivity(ChooseRootDirectoryActivity.class, choose).setup();

        ViewGroup storageButtons = (ViewGroup) chooserScreen.get().findViewById(R.id.button_layout);
        storageButtons.getChildAt(0).performClick();
        idle();
        // Recreating the chooser after a storage button is tapped brings up the folder list
        // dialog.
        ChooseRootDirectoryActivity chooser = chooserScreen.recreate().get();
        idle();
        AlertDialog folders = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = find(folders.getWindow().getDecorView(), ListView.class);
        int books = indexOf(list, "Books");
        list.performItemClick(null, books, books);
        folders.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        returnResult(chooser, ChooseRootDirectoryActivity.class);
        waitForGrid(3);

        // Only the chosen "Books" folder is scanned, so "Other" under "Elsewhere" is left out, and
        // the library path becomes that folder.
        assertEquals("[Short Story, Settings]", grid().toString());
        assertEquals(new File(storage, "Books").getPath(), Library.getLibraryPath());
    }

    static int indexOf(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares items by equals, so the adapter's items must be the folder names as
            // strings.
            if (item.equals(list.getAdapter().getItem(i))) return i;
        }
        throw new AssertionError(item + " not listed");
    }

    static <T> T find(View root, Class<T> type) {
        // Searches depth first and returns the first view of the type, or null if none is found.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void hideFromGrid(int position) {
        tile(position).findViewById(R.id.book_setting).performClick();
        idle();
        // Item 0 of a tile's popup menu hides the book.
        ListView menu = find(shadowOf(getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        idle();
    }

    @Test
    public void hideFromTheGridAndUnhideFromTheSettingsScreen() throws Exception {
        book("First", PART, 2);
        book("Second", PART, 2);
        launch();
        scanBooks();
        chooseBook(1);

        hideFromGrid(1);
        // Book 1, "Second", is the one being read, so hiding it is refused with a toast.
        assertEquals("The book being read can't be hidden", ShadowToast.getTextOfLatestToast());
        tile(0).findViewById(R.id.book_setting).performClick();
        idle();
        ((GridViewAdapter) gridView().getAdapter()).updateBookProgress(PART, 1000);
        ListView menu = find(shadowOf(getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        assertEquals("[First, Second, Settings]", grid().toString());
        hideFromGrid(0);
        assertEquals("[Second, Settings]", grid().toString());

        HandleActivity handle = openHandleActivity();
        // The hidden "First" sits in row 4 of the settings list, with its unhide button.
        assertEquals("First", text(handleRow(handle, 4), R.id.book_name));
        handleRow(handle, 4).findViewById(R.id.book_unhide_button).performClick();
        handle.finish();
        returnResult(handle, HandleActivity.class);
        assertEquals("[First, Second, Settings]", grid().toString());
    }

    @Test
    public void aChosenBookPlaysFromItsSavedPartAndPosition() throws Exception {
        book("Book", PART, 3);
        launch();
        scanBooks();
        // Saves part 1 at 65000; the activity is then torn down and launched again, so the
        // position has to come from storage.
        Library.getBooks(false).get(0).setLastKnownPosition(1, 65000, true);
        tearDown();
        launch();

        chooseBook(0);

        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentPartIndex());
        // Allows 1000 ms either way, as the player may move on between the seek and the check.
        assertEquals(65000, service.getPosition(), 1000);
        // Part index 1 is the second file, "Part 2.mp3".
        assertEquals("Part 2.mp3", text(activity.findViewById(R.id.player), R.id.part_name));
        assertTrue(RawList.get().get(0).reading());
    }

    @Test
    public void playerControlsDriveTheServiceAndShowItsState() throws Exception {
        launchAndChooseBook(PART, 2);
        seekInPart(5000);
        assertEquals("0:05", text(activity, R.id.elapsed_time));
        // The right-hand time counts down what is left of the part: 2,400,000 - 5000 = 2,395,000
        // ms, shown as -39:55.
        assertEquals("-39:55", text(activity, R.id.duration_time));

        tap(R.id.forward_button);
        // The default skips are 10 s each: 5000 to 15000 and back.
        assertEquals(15000, service.getCurrentPartPosition());
        tap(R.id.rewind_button);
        assertEquals(5000, service.getCurrentPartPosition());
        tap(R.id.play_button);
        assertFalse(service.isPlaying());
        assertEquals("Play", text(activity, R.id.play_button));
        tap(R.id.play_button);
        assertEquals("Pause", text(activity, R.id.play_button));

        chooseInDialog(R.id.parts_button, 1);
        assertEquals(1, service.getCurrentPartIndex());
        assertEquals("Part 2.mp3", text(activity, R.id.part_name));
        tap(R.id.parts_button);
        ListView parts = dialogList();
        TextView current = (TextView) parts.getAdapter().getView(1, null, parts).findViewById(R.id.chapter_title);
        // The parts dialog shows the current part, index 1, in bold.
        assertEquals(Typeface.BOLD, current.getTypeface().getStyle());

        seekInPart(PART - 2000);
        // The last part's final 2 s run out within 3 s, so playback stops and the time reads the
        // full 40:00.
        elapse(3000);
        assertFalse(service.isPlaying());
        assertEquals("Play", text(activity, R.id.play_button));
        assertEquals("40:00", text(activity, R.id.elapsed_time));
    }

    @Test
    public void readingSpeedIsChosenForTheBookAndShown() throws Exception {
        launchAndChooseBook(PART, 2);

        // Item 4 of the speed dialog is 1.5x; it is stored on the book and shown on the button.
        chooseInDialog(R.id.speed_button, 4);

        assertEquals(1.5f, service.getCurrentBook().getReadingSpeed(), 0);
        assertEquals("1.5x", text(activity, R.id.speed_button));
    }

    @Test
    public void sleepTimerCountsDownOnTheButtonAndBookmarksWhenSetSo() throws Exception {
        getApplication().getSharedPreferences("SHARED_PREFS", 0).edit()
                .putBoolean(getApplication().getString(R.string.prefs_save_bookmark_sleep_timer), true).commit();
        launchAndChooseBook(PART, 2);
        seekInPart(7000);

        // Item 0 starts the timer that reads 14:59 after 2 s; with the bookmark preference on,
        // starting it also bookmarks the position, 7000. Item 4 cancels the timer and puts "Sleep"
        // back on the button.
        chooseInDialog(R.id.sleep_button, 0);
        elapse(2000);

        assertTrue(service.isSleepTimerActive());
        assertEquals("14:59", text(activity, R.id.sleep_button));
        assertEquals(7000, service.getCurrentBook().getBookmarks().get(0).partPosition);
        chooseInDialog(R.id.sleep_button, 4);
        assertFalse(service.isSleepTimerActive());
        assertEquals("Sleep", text(activity, R.id.sleep_button));
    }

    private View bookmarkRow(int index) {
        tap(R.id.bookmarks_button);
        ListView list = dialogList();
        return list.getAdapter().getView(index, null, list);
    }

    private void bookmarkMenu(int index, int item) {
        bookmarkRow(index).findViewById(R.id.bookmark_setting).performClick();
        idle();
        ListView menu = find(shadowOf(getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(item, null, menu), item, item);
        idle();
    }

    @Test
    public void bookmarksAreAddedPlayedRenamedAndRemoved() throws Exception {
        launchAndChooseBook(PART, 2);
        seekInPart(7000);
        tap(R.id.bookmarks_button);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        chooseInDialog(R.id.parts_button, 1);

        // Tapping the row jumps back to the bookmark's part and position.
        bookmarkRow(0).findViewById(R.id.bookmark_row).performClick();
        idle();
        assertEquals(0, service.getCurrentPartIndex());
        assertEquals(7000, service.getPosition(), 1000);

        // Menu item 0 renames and item 1 removes; both are written to books.json.
        bookmarkMenu(0, 0);
        EditText name = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class);
        name.setText("Chapter start");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Chapter start", text(bookmarkRow(0), R.id.bookmark_title));
        // The part is shown counting from 1, so part index 0 shows as "1".
        assertEquals("1", text(bookmarkRow(0), R.id.bookmark_part));
        assertEquals("0:07", text(bookmarkRow(0), R.id.bookmark_time));
        assertEquals("Chapter start", Lists.getList("books.json").get(0).getBookmarks().get(0).getName());

        bookmarkMenu(0, 1);
        assertTrue(Lists.getList("books.json").get(0).getBookmarks().isEmpty());
    }

    @Test
    public void settingsChangeTheSkipAmountAndTheTimeShown() throws Exception {
        launchAndChooseBook(PART, 2);
        seekInPart(60000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.settings));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Stopping the main screen first means its resume after the settings is where the new
        // preferences are read.
        controller.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment preferences = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        // The choice of "30 seconds", as the list's dialog hands it on.
        Preference rewind = preferences.findPreference(settings.getString(R.string.prefs_rewind_amount));
        // Calls the listener the way the list preference's dialog does, with the stored value as a
        // string.
        assertTrue(rewind.getOnPreferenceChangeListener().onPreferenceChange(rewind, "30000"));
        // This switch makes the right-hand time show the part's full length, 40:00, instead of the
        // time left.
        preferences.findPreference(settings.getString(R.string.prefs_static_duration_text)).performClick(preferences.getPreferenceScreen());
        settings.finish();
        controller.restart().start().resume();
        idle();

        assertEquals("30", text(activity, R.id.rewind_button));
        assertEquals("10", text(activity, R.id.forward_button));
        assertEquals("40:00", text(activity, R.id.duration_time));
        tap(R.id.rewind_button);
        // The new 30 s rewind moves 60000 to 30000, and the forward button keeps its 10.
        assertEquals(30000, service.getCurrentPartPosition());
    }

    @Test
    public void theNotificationShowsWhileTheScreenIsAwayWithABookLoaded() throws Exception {
        launchAndChooseBook(PART, 2);
        NotificationManager notifications = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification only shows while the activity is stopped and a book is loaded; resuming
        // removes it.
        controller.pause().stop();

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Part 1.mp3", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Book", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Clear Rewind Pause", notification.actions[0].title + " " + notification.actions[1].title + " " + notification.actions[2].title);
        controller.restart().start().resume();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void aPositionSavedAfterTheListIsRereadIsThereAfterARestart() throws Exception {
        book("Other", PART, 2);
        launchAndChooseBook(PART, 2);
        // Hiding the other book rewrites the stored list before the position is saved.
        hideFromGrid(1);
        seekInPart(7000);
        // Pausing at 7000 steps back 3 s and saves 4000.
        tap(R.id.play_button);
        tearDown();

        // A new service and activity stand for a restart, so book and position must come from
        // storage.
        service = Host.bindableService();
        launch();

        assertEquals("Book", service.getCurrentBook().name());
        assertEquals(4000, service.getCurrentPartPosition());
    }

    /** Drags the seek bar. */
    private void seekInPart(int position) {
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.part_seek);
        // Calls the listener as a drag by the user, with fromUser true, so the service seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
