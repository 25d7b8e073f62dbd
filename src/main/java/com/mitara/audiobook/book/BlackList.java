package com.mitara.audiobook.book;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * The hidden books, stored in blackList.json beside the book lists. Books match by path, as
 * Library matches them. The static field holds whatever the last get() read; removing a book edits
 * that same list, so the screen showing it sees the change.
 */
public class BlackList
{
    private static final String TAG = BlackList.class.getSimpleName();
    private static final String FILENAME = "blackList.json";
    private static List<Book> blackList = null;

    @NonNull
    public static List<Book> get()
    {
        blackList = Lists.getList(FILENAME);
        if (blackList == null)
        {
            blackList = new ArrayList<>();
        }
        return blackList;
    }

    public static void addBookToBlackList(Book book)
    {
        get();
        if (indexOf(book) < 0)
        {
            blackList.add(book);
        }
        save();
    }

    public static void removeBookFromBlackList(Book book)
    {
        if (blackList == null)
        {
            get();
        }
        int index = indexOf(book);
        if (index >= 0)
        {
            blackList.remove(index);
        }
        save();
    }

    /**
     * Drops the hidden books that the scanned list no longer holds.
     */
    static void cleanBlackList(List<Book> scannedList)
    {
        HashMap<String, Book> scanned = Lists.toHashMap(scannedList);
        Iterator<Book> iterator = get().iterator();
        while (iterator.hasNext())
        {
            if (!scanned.containsKey(iterator.next().path()))
            {
                iterator.remove();
            }
        }
        save();
    }

    private static int indexOf(Book book)
    {
        for (int i = 0; i < blackList.size(); i++)
        {
            if (blackList.get(i).path().equals(book.path()))
            {
                return i;
            }
        }
        return -1;
    }

    private static void save()
    {
        Lists.writeToFile(blackList, FILENAME);
        Log.d(TAG, "SAVED blacklist - " + blackList);
    }
}
