/*
 * Scans folders of empty files whose lengths Host registers with the retriever and the player,
 * then reads back what the scan stored: the raw list of books, the visible library with its
 * Settings tile, and the black list of hidden books. Each test scans again after a change to check
 * what a rescan keeps or drops.
 */
package com.mitara.audiobook;

import android.os.Environment;

import com.mitara.audiobook.book.BlackList;
import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.Library;
import com.mitara.audiobook.book.RawList;
import com.mitara.audiobook.bookmark.Bookmark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * 40 minutes in milliseconds; the other test classes reuse it as their part length.
     */
    static final int PART = 40 * 60 * 1000;
    private final File storage = Environment.getExternalStorageDirectory();

    /**
     * Uses each item's toString, which for books and parts is their name.
     */
    static List<String> names(List<?> items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) names.add(item.toString());
        return names;
    }

    private File book(String name) throws Exception {
        File folder = new File(storage, name);
        // The parts are made out of order, and "Part 10" comes before "Part 2" in plain text
        // order, so the scan's ordering is tested by the numbers in the names.
        Host.audioFile(folder, "Part 10.mp3", PART);
        Host.audioFile(folder, "Part 2.mp3", PART);
        Host.audioFile(folder, "Part 1.mp3", PART);
        return folder;
    }

    @Test
    public void scanMakesABookOfEachLongFolderAndReadsItBackFromItsList() throws Exception {
        File folder = book("Long Book");
        // A 3-minute album is left out, so only the 40-minute book shows up in the list.
        Host.audioFile(new File(storage, "Music/Album"), "song.mp3", 3 * 60 * 1000);

        Scan.initialize().forAudioBooks().run();

        List<Book> books = RawList.get();
        assertEquals(names(books).toString(), 1, books.size());
        Book book = books.get(0);
        assertEquals("Long Book", book.name());
        assertEquals(folder.getPath(), book.path());
        assertEquals("[Part 1.mp3, Part 2.mp3, Part 10.mp3]", names(book.parts()).toString());
        assertEquals(PART, book.parts().get(2).durationMillis);
        // Three parts of 2,400,000 ms each add up to 7,200,000 ms, stored as a long.
        assertEquals(3L * PART, book.durationMillis());
    }

    @Test
    public void hiddenBookIsLeftOutUntilUnhiddenAndDroppedWhenItsFolderIsGone() throws Exception {
        File gone = book("Gone");
        book("Kept");
        Scan.initialize().forAudioBooks().run();
        // Books are listed by name, so index 0 is "Gone".
        Book hidden = Library.getBooks(false).get(0);

        BlackList.addBookToBlackList(hidden);
        // The library always ends with the Settings tile.
        assertEquals("[Kept, Settings]", names(Library.getBooks(false)).toString());
        BlackList.removeBookFromBlackList(BlackList.get().get(0));
        assertEquals("[Gone, Kept, Settings]", names(Library.getBooks(false)).toString());

        BlackList.addBookToBlackList(hidden);
        for (File file : gone.listFiles()) file.delete();
        gone.delete();
        Scan.initialize().forAudioBooks().run();
        // A rescan after the folder is deleted drops the book, and its entry leaves the black list
        // too.
        assertEquals("[Kept, Settings]", names(Library.getBooks(true)).toString());
        assertTrue(BlackList.get().isEmpty());
    }

    @Test
    public void booksOfTheSameNameKeepTheirOwnCovers() throws Exception {
        File first = book("Shelf A/Same");
        File second = book("Shelf B/Same");
        // Both books are called "Same" in different folders, and each first part carries a
        // different picture, so a cover stored under the book's name alone could not keep both.
        PhoneMediaMetadataRetriever.pictures.put(new File(first, "Part 1.mp3").getPath(), new byte[]{1});
        PhoneMediaMetadataRetriever.pictures.put(new File(second, "Part 1.mp3").getPath(), new byte[]{2});

        Scan.initialize().forAudioBooks().run();

        for (Book book : RawList.get()) {
            assertArrayEquals(PhoneMediaMetadataRetriever.pictures.get(book.parts().get(0).path), Files.readAllBytes(Paths.get(book.imagePath())));
        }
    }

    @Test
    public void positionAndBookmarksAreKeptAcrossASaveAReloadAndARescan() throws Exception {
        book("Long Book");
        Scan.initialize().forAudioBooks().run();
        Book book = Library.getBooks(false).get(0);

        book.addBookmark(new Bookmark("Here", 1, 5000));
        book.setLastKnownPosition(1, 65000, true);
        Scan.initialize().forAudioBooks().run();

        Book reloaded = Library.getBooks(false).get(0);
        assertEquals(1, reloaded.lastKnownPartIndex());
        assertEquals(65000, reloaded.lastKnownPosition());
        // Progress counts the whole of part 0 and then the position in part 1: 2,400,000 + 65000 =
        // 2,465,000 ms.
        assertEquals(PART + 65000L, reloaded.progressMillis());
        Bookmark bookmark = reloaded.getBookmarks().get(0);
        assertEquals("Here", bookmark.getName());
        assertEquals(1, bookmark.partIndex);
        assertEquals(5000, bookmark.partPosition);
    }
}
