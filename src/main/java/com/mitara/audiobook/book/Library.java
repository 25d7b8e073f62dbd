/*
 * Decides which saved book list the app shows and shapes it for display. getBooks first reloads
 * the stored choice from shared preferences, then loads either the manually chosen list or the raw
 * scanned list. getFilteredList then drops blacklisted books and appends placeholder entries. The
 * manual flag and path are static state shared by setPrefs, getPrefs and the getters, so
 * isManualChosen and getLibraryPath only reflect the latest read or write.
 */
package com.mitara.audiobook.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mitara.audiobook.AudiobookApplication;
import com.mitara.audiobook.analytics.Analytics;
import com.mitara.audiobook.sugar.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class Library
{
    private static final String TAG = Library.class.getSimpleName();
    private static final String SHARED_PREFS = "SHARED_PREFS";
    private static final String SAVED_PATH_TO_DIRECTORY = "saved_file_to_directory";
    private static final String SAVED_MANUAL_TO_DIRECTORY = "chosen_library";
    /**
     * Placeholder entries appended after the real books: the handle item always comes last, and
     * the example item appears only in demo mode.
     */
    private static Book handleBooksItem = Book.createHandleBook();
    private static Book exampleBookItem = Book.getExampleBook();
    private static boolean manual = false;
    private static boolean refresh = false;
    private static String path = null;

    public static boolean isDemoModeEnabled()
    {
        boolean isDemoModeEnabled;

        // Reads each list as last loaded by its get() call, and a list never loaded counts as
        // empty, so this gives a true answer only after a load.
        if (ManualList.isListEmpty() && RawList.isListEmpty())
        {
            isDemoModeEnabled = true;
        } else
        {
            isDemoModeEnabled = false;
        }

        Log.d(TAG, "PROFILE: isDemoModeEnabled(): " + isDemoModeEnabled);
        return isDemoModeEnabled;
    }

    private static void getPrefs()
    {
        SharedPreferences sharedPref = AudiobookApplication.get().getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        manual = sharedPref.getBoolean(SAVED_MANUAL_TO_DIRECTORY, false);
        path = sharedPref.getString(SAVED_PATH_TO_DIRECTORY, null);

        Log.d(TAG, "getPrefs() - manual mode: " + manual + " path: " + path);
    }

    public static void setPrefs(@Nullable String pathString)
    {
        // A null path switches back to the raw list and also clears the stored path, since
        // putString with null removes the key.
        manual = pathString != null;
        path = pathString;

        SharedPreferences sharedPref = AudiobookApplication.get().getSharedPreferences(
                SHARED_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(SAVED_PATH_TO_DIRECTORY, path);
        editor.putBoolean(SAVED_MANUAL_TO_DIRECTORY, manual);
        editor.apply();

        Log.d(TAG, "setPrefs() - manual mode: " + manual + " path: " + path);
    }

    @NonNull
    public static List<Book> getBooks(boolean cleanBlackList)
    {
        Log.d(TAG, "PROFILE: getBooks()");
        // Rereading preferences here lets a choice saved elsewhere take effect before the list is
        // picked.
        getPrefs();

        List<Book> scannedList;

        // Only one list is loaded here; the other keeps whatever it last held, and
        // isDemoModeEnabled later reads that.
        if (manual)
        {
            scannedList = ManualList.get();
        } else
        {
            scannedList = RawList.get();
        }
        scannedList = getFilteredList(cleanBlackList, scannedList);
        refresh = true;
        return scannedList;
    }

    @NonNull
    private static List<Book> getFilteredList(boolean cleanBlackList, List<Book> scannedList)
    {
        int mp3Counter = 0;
        int m4bCounter = 0;

        List<Book> filteredList = new ArrayList<>();
        if (ListUtils.isNotNullOrEmpty(scannedList))
        {
            if (cleanBlackList)
            {
                BlackList.cleanBlackList(scannedList);
            }

            List<Book> blacklist = BlackList.get();
            if (blacklist != null)
            {
                // Each book is compared by folder path against every blacklist entry. Example:
                // scanned A, B, C with B blacklisted gives A, C, then the placeholder items.
                for (Book rawBook : scannedList)
                {
                    boolean onList = false;
                    for (Book blackBook : blacklist)
                    {
                        if (blackBook.path().equals(rawBook.path()))
                        {
                            onList = true;
                            break;
                        }
                    }
                    if (!onList)
                    {
                        if (rawBook.isM4b())
                        {
                            m4bCounter++;
                        } else
                        {
                            mp3Counter++;
                        }
                        filteredList.add(rawBook);
                    }
                }
            } else
            {
                // Counters only advance in the blacklist branch, so a missing blacklist reports zero
                // for both types.
                filteredList.addAll(scannedList);
            }
        }
        Analytics.m4bAmount("AMOUNT_M4B", m4bCounter);
        Analytics.mp3Amount("AMOUNT_MP3", mp3Counter);

        // Runs after the source list was loaded, so demo mode adds the example book only when both
        // cached lists are null or empty.
        if (isDemoModeEnabled())
        {
            filteredList.add(exampleBookItem);
        }
        filteredList.add(handleBooksItem);
        return filteredList;
    }

    public static boolean isManualChosen()
    {
        return manual;
    }

    @Nullable
    public static String getLibraryPath()
    {
        return path;
    }

    public static void updatePrefs()
    {
        getPrefs();
    }

    /**
     * Gives the same placeholders as the demo branch of getFilteredList without reading
     * preferences or files.
     */
    @NonNull
    public static List<Book> getDemoList()
    {
        List<Book> demoList = new ArrayList<>();
        demoList.add(exampleBookItem);
        demoList.add(handleBooksItem);
        return demoList;
    }
}
