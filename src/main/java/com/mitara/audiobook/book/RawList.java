/*
 * Holds the scanned library as a cached list backed by books.json, handled the same way as the
 * manual list. get replaces the cache with a new read, and save writes the cache out.
 * migrateOldListDataToNewList copies progress from the cached books onto a new scan, then writes
 * the new scan to the file.
 */
package com.mitara.audiobook.book;

import android.support.annotation.Nullable;
import android.util.Log;

import com.mitara.audiobook.bookmark.Bookmark;
import com.mitara.audiobook.sugar.Logcat;

import java.util.HashMap;
import java.util.List;

public class RawList
{
    private static final String TAG = RawList.class.getSimpleName();
    private static final String FILENAME = "books.json";
    /**
     * Stays null before the first get() or when books.json is absent, and either case counts as
     * empty for demo mode.
     */
    private static List<Book> rawList = null;

    @Nullable
    public static List<Book> get()
    {
        Log.d(TAG, "PROFILE: get()");
        rawList = Lists.getList(FILENAME);
        Log.d(TAG, "get list with added raw books - " + rawList);
        return rawList;
    }

    static boolean isListEmpty()
    {
        boolean isListEmpty = rawList == null || rawList.isEmpty();
        Log.d(TAG, "PROFILE: isListEmpty(): " + isListEmpty);
        return isListEmpty;
    }

    public static void save()
    {
        Lists.writeToFile(rawList, FILENAME);
        Log.d(TAG, "SAVED list with added raw books - " + rawList);
    }

    public static void migrateOldListDataToNewList(List<Book> target)
    {
        if (rawList != null)
        {
            HashMap<String, Book> hashMapTarget = Lists.toHashMap(target);

            Logcat.write(TAG, "transferUserData : " + rawList.toString() + " target: " + target);
            for (Book rawBook : rawList)
            {
                // Example: if the cache and the new scan both hold a book at the same path, its
                // part index, position, read state, speed and bookmarks carry over, while books at
                // new paths keep their own state.
                if (hashMapTarget.containsKey(rawBook.path()))
                {
                    Book newBook = hashMapTarget.get(rawBook.path());
                    newBook.setLastKnownPosition(rawBook.lastKnownPartIndex(), rawBook.lastKnownPosition(), false);
                    newBook.setReadState(rawBook.getReadState(), false);
                    newBook.setReadingSpeed(rawBook.getReadingSpeed(), false);
                    for (Bookmark bookmark : rawBook.getBookmarks())
                    {
                        newBook.addBookmark(bookmark);
                    }
                }
            }
        }
        // Runs even when there is no cache, so a first scan is still written out.
        overwriteRawListWith(target);
    }

    private static void overwriteRawListWith(List<Book> target)
    {
        Log.d(TAG, "overwriteListWith() list with added raw books - " + target);
        Lists.writeToFile(target, FILENAME);
    }
}
