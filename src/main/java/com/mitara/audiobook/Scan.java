/*
 * Finds audiobooks on storage by walking directories recursively and grouping every audio file by
 * its parent directory, giving one Book per directory in the potentialBooks map, keyed by
 * directory path. forAudioBooks scans every storage location, drops groups that are not audiobooks
 * and passes the result to RawList. forManualAudioBooks scans one directory and passes the result
 * to ManualList. result() sorts the books and fills in cover art and M4B author data before
 * reporting the count to Analytics. The map lasts for the life of one instance, and only
 * forAudioBooks clears it.
 */
package com.mitara.audiobook;

import com.mitara.audiobook.analytics.Analytics;
import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.BookUtils;
import com.mitara.audiobook.book.ImageUtils;
import com.mitara.audiobook.book.Lists;
import com.mitara.audiobook.book.ManualList;
import com.mitara.audiobook.book.RawList;
import com.mitara.audiobook.sugar.Logcat;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

class Scan {

    public static final String TAG = Scan.class.getSimpleName();

    /**
     * Grows with each findAudioBooks call, and findAudioBooks returns this same map.
     */
    private HashMap<String, Book> potentialBooks = new HashMap<>();
    /**
     * Only assigned in the manual scan, where it ends up as the same map as potentialBooks.
     */
    private HashMap<String, Book> rootBooks = new HashMap<>();

    private Scan() {
    }

    static Scan initialize() {
        return new Scan();
    }

    public List<Book> result() {
        ArrayList<Book> books = new ArrayList<Book>();
        books.addAll(potentialBooks.values());

        Lists.sortList(books);
        ImageUtils.extractCoverArtsForBooks(books);
        M4bUtils.extractMp4BookInfo(books);
        Analytics.bookAmount("AMOUNT", books.size());
        return books;
    }

    Runnable forManualAudioBooks(final String dir) {
        return new Runnable() {
            @Override
            public void run() {
                rootBooks.clear();
                // findAudioBooks returns potentialBooks, so rootBooks now points at that map; it
                // isn't cleared here, so books from an earlier scan on this instance also reach
                // result().
                rootBooks = findAudioBooks(dir);
                List<Book> result = result();
                Logcat.write(TAG, "MANUAL BOOKS: " + rootBooks);
                Logcat.write(TAG, "MANUAL BOOKS RESULT: " + result);
                ManualList.migrateOldListDataToNewList(result);
            }
        };
    }

    Runnable forAudioBooks() {
        return new Runnable() {
            @Override
            public void run() {
                String[] allDirs = ExternalStorage.allLocations(AudiobookApplication.get());
                // Cleared once before the loop, so books from all locations pile up in one map
                // across the iterations.
                potentialBooks.clear(); //Reset!
                Logcat.write("Number of storage directories: " + allDirs.length);
                for (String dir : allDirs) {
                    Logcat.write(TAG, "Scanning directory - " + dir);
                    Logcat.write(TAG, "----------------------------");
                    // Reassigns the same map object, so the filter below also checks again the
                    // books kept from earlier locations.
                    potentialBooks = findAudioBooks(dir);

                    Logcat.write(TAG, "POTENTIALBOOKS: " + String.valueOf(potentialBooks));
                    Iterator<Book> iterator = potentialBooks.values().iterator();
                    while (iterator.hasNext()) {
                        Book potentialBook = iterator.next();
                        if (!potentialBook.isAudioBook()) {
                            iterator.remove();
                        }
                    }

                    Logcat.write(TAG, "----------------------------");
                    Logcat.write(TAG, "1scanning complete for dir: " + dir);
                    Logcat.write(TAG, "===============================");
                }

                List<Book> books = result();

                Logcat.write(TAG, "AUTOMATIC BOOKS RESULT: " + books);
                RawList.migrateOldListDataToNewList(books);
            }
        };
    }


    /**
     * A null dir, or one whose listFiles returns null, leaves the map unchanged.
     */
    private HashMap<String, Book> findAudioBooks(String dir) {
        if (dir != null) {
            File home = new File(dir);
            File[] listFiles = home.listFiles(NON_HIDDEN_FILES);
            if (listFiles != null) {
                List<File> list = Arrays.asList(listFiles);
                // Sorting by name means each book gets its files in FileNameComparator order.
                Collections.sort(list, FileNameComparator.get());
                for (File file : list) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addIfAudioBook(file);
                    }
                }
            }
        }
        return potentialBooks;
    }

    private void scanDirectory(File directory) {
        if (directory != null) {
            File[] listFiles = directory.listFiles(NON_HIDDEN_FILES);
            if (listFiles != null) {
                List<File> list = Arrays.asList(listFiles);
                Collections.sort(list, FileNameComparator.get());
                for (File file : list) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addIfAudioBook(file);
                    }
                }
            }
        }
    }

    /**
     * If the file has an audio file extension add it to the
     * list of one of the potential books..
     */
    private void addIfAudioBook(File file) {
        // Example: /a/Dune/01.mp3 and then /a/Dune/02.mp3 make one Book keyed "/a/Dune" and named
        // "Dune" that holds both files; files in different folders never share a Book.
        if (BookUtils.isAudio(file)) {
            String key = file.getParent();
            if (potentialBooks.containsKey(key)) {
                Book book = potentialBooks.get(key);
                book.add(file);
            } else {
                Book book = Book.create(key, file.getParentFile().getName());
                book.add(file);
                potentialBooks.put(key, book);
            }
        }
    }

    /**
     * File.isHidden skips dot-named entries on Android, and hidden directories are not entered.
     */
    private FileFilter NON_HIDDEN_FILES = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return !file.isHidden();
        }
    };

}
