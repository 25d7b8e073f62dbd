/*
 * Holds the manually chosen library as a cached list backed by manualList.json. get rereads the
 * file and replaces the cache, and save writes the cache back. migrateOldListDataToNewList carries
 * per-book progress from the cached list onto a newly built list before storing that list in the
 * file.
 */
package com.mitara.audiobook.book;

import android.support.annotation.Nullable;
import android.util.Log;

import com.mitara.audiobook.bookmark.Bookmark;
import com.mitara.audiobook.sugar.Logcat;

import java.util.HashMap;
import java.util.List;

public class ManualList
{
    private static final String TAG = ManualList.class.getSimpleName();
    private static final String FILENAME = "manualList.json";
    /**
     * Null until get() runs or when the file is missing, and isListEmpty treats null as empty.
     */
    private static List<Book> manualList = null;

    @Nullable
    public static List<Book> get()
    {
        Log.d(TAG, "PROFILE: get()");
        manualList = Lists.getList(FILENAME);
        Log.d(TAG, "get list with added root books - " + manualList);
        return manualList;
    }

    static boolean isListEmpty()
    {
        boolean isListEmpty = manualList == null || manualList.isEmpty();
        Log.d(TAG, "PROFILE: isListEmpty(): " + isListEmpty);
        return isListEmpty;
    }

    public static void save()
    {
        Lists.writeToFile(manualList, FILENAME);
        Log.d(TAG, "SAVED list with added root books - " + manualList);
    }

    public static void migrateOldListDataToNewList(List<Book> target)
    {
        if (manualList != null)
        {
            HashMap<String, Book> hashMapTarget = Lists.toHashMap(target);

            Logcat.write(TAG, "transferUserData : " + manualList.toString() + " target: " + target);
            for (Book rawBook : manualList)
            {
                // Books are matched by folder path, so the state of a book absent from the target
                // is not carried over.
                if (hashMapTarget.containsKey(rawBook.path()))
                {
                    Book newBook = hashMapTarget.get(rawBook.path());
                    newBook.setLastKnownPosition(rawBook.lastKnownPartIndex(), rawBook.lastKnownPosition(), false);
                    newBook.setReadState(rawBook.getReadState(), false);
                    newBook.setReadingSpeed(rawBook.getReadingSpeed(), false);
                    // Bookmarks are added to any that the target book already has.
                    for (Bookmark bookmark : rawBook.getBookmarks())
                    {
                        newBook.addBookmark(bookmark);
                    }
                }
            }
        }
        // Only the file changes here; the cache still holds the old books until the next get().
        overwriteListWith(target);
    }

    private static void overwriteListWith(List<Book> target)
    {
        Log.d(TAG, "overwriteListWith() list with added root books - " + target);
        Lists.writeToFile(target, FILENAME);
    }
}
