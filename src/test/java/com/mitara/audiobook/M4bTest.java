/*
 * Copies real chaptered m4b files over empty files whose lengths Host has registered, so that the
 * scan's chapter and author reading runs the tools Host installed and the player can still open
 * the file. The tests check how chapters become parts with start, end and duration, and how the
 * service seeks in the file for a chapter and times an end-of-chapter sleep.
 */
package com.mitara.audiobook;

import android.os.Environment;
import android.os.Looper;

import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.BookPart;
import com.mitara.audiobook.book.RawList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chaptered m4b files, read by the bundled tools (their ffprobe stand-ins) that the host installs.
 */
@RunWith(RobolectricTestRunner.class)
public class M4bTest {
    /**
     * Every file goes into this one folder, so all of them become parts of one book.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Chaptered");

    @Before
    public void setUp() throws Exception {
        // The scan runs these tools from the app's lib folder, so they must be installed before
        // any scan.
        Host.installMp4Tools();
    }

    /** a.m4b: 9 s by Jane Author, chapters "Opening" at 0, "" at 3.5 s, "The End" at 6.25 s. */
    private void copy(String name, int durationMillis) throws Exception {
        File file = Host.audioFile(folder, name, durationMillis);
        // The copy replaces the empty file's contents but keeps its path, so the registered length
        // still applies.
        Files.copy(Paths.get("src/test/resources/m4b", name), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static String times(List<BookPart> parts) {
        StringBuilder times = new StringBuilder();
        for (BookPart part : parts) {
            // Writes each part as start-end/duration in milliseconds, separated by spaces.
            times.append(part.startTimeMillis).append('-').append(part.endTimeMillis).append('/').append(part.durationMillis).append(' ');
        }
        return times.toString().trim();
    }

    @Test
    public void chaptersBecomePartsAndTheArtistTheAuthorAndAChapterSeeksInTheFile() throws Exception {
        copy("a.m4b", 9000);

        Scan.initialize().forAudioBooks().run();

        Book book = RawList.get().get(0);
        // The chapter with the empty title is named by its 1-based place, "Part 2".
        assertEquals("[Opening, Part 2, The End]", LibraryTest.names(book.parts()).toString());
        // Each chapter ends where the next one starts, and the last ends at the file's length:
        // 6250 to 9000 lasts 2750 ms.
        assertEquals("0-3500/3500 3500-6250/2750 6250-9000/2750", times(book.parts()));
        assertTrue(book.isM4b() && book.parts().get(1).isM4b());
        assertEquals("Jane Author", book.author());

        AudiobookService service = Robolectric.buildService(AudiobookService.class).create().get();
        service.setBook(book);
        service.setPartAndPlay(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, service.getCurrentPartIndex());
        // Chapter 2 starts 6250 ms into the file, and the position reported is the position in the
        // file.
        assertEquals(6250, service.getPosition());
    }

    @Test
    public void anEndOfChapterSleepTimerEndsWithItsChapter() throws Exception {
        copy("a.m4b", 9000);
        Scan.initialize().forAudioBooks().run();
        AudiobookService service = Robolectric.buildService(AudiobookService.class).create().get();
        service.setBook(RawList.get().get(0));
        // At 2700 ms into chapter 0, which ends at 3500, 800 ms are left, so the timer has ended
        // well within the 1500 ms elapsed.
        service.setPartAndPlay(0, 2700);

        service.startSleepTimerEndOfChapter();
        MainActivityTest.elapse(1500);

        assertFalse(service.isSleepTimerActive());
    }

    @Test
    public void eachFilesChaptersEndWithinThatFile() throws Exception {
        copy("a.m4b", 9000);
        copy("b.m4b", 5000);

        Scan.initialize().forAudioBooks().run();

        // The second file's chapters start again at 0 and end at its own 5000 ms, not at the first
        // file's 9000.
        assertEquals("0-3500/3500 3500-6250/2750 6250-9000/2750 0-2000/2000 2000-5000/3000",
                times(RawList.get().get(0).parts()));
    }
}
