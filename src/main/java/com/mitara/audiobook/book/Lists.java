/*
 * Stores book lists as JSON in the app's private storage and offers helpers used by the list
 * classes. writeToFile serialises a list and replaces the file, and getList reads it back through
 * getAsString and from. toHashMap indexes a list by folder path so old and new books can be
 * matched, and sortList orders books for display. saveCurrentList writes whichever list the
 * library's manual flag selects.
 */
package com.mitara.audiobook.book;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.mitara.audiobook.AudiobookApplication;
import com.mitara.audiobook.Json;
import com.mitara.audiobook.sugar.Logcat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Lists
{
    private static final String TAG = Lists.class.getSimpleName();

    public static void writeToFile(List<Book> books, String filename)
    {
        // MODE_PRIVATE replaces any previous contents, and a write failure is only logged, not
        // rethrown.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(AudiobookApplication.get().openFileOutput(filename, Context.MODE_PRIVATE)))
        {
            Logcat.write(TAG, "Write to file:  " + filename + " " + Json.json(books));
            outputStreamWriter.write(Json.json(books));
        }
        catch (IOException e)
        {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    @Nullable
    public static List<Book> getList(String filename)
    {
        // Each call parses new objects, so changes made to books returned earlier and not yet
        // saved are not seen.
        Log.d(TAG, "PROFILE: getList() --- This will reread " + filename + " from disk, CHANGES WILL BE LOST ---");
        return from(getAsString(filename));
    }

    @Nullable
    private static List<Book> from(String userBooks)
    {
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic List<Book> type that Gson needs to
        // build Book elements rather than maps.
        Type typeToken = new TypeToken<List<Book>>()
        {
        }.getType();

        // A null string, as returned for a missing file, yields null rather than an empty list.
        return gson.fromJson(userBooks, typeToken);
    }

    @NonNull
    public static HashMap<String, Book> toHashMap(@Nullable List<Book> scannedList)
    {
        HashMap<String, Book> listAsHashmap = new HashMap<>();
        if (scannedList != null)
        {
            for (Book book : scannedList)
            {
                // Books that share a path collapse to one key, and the later book wins.
                listAsHashmap.put(book.path(), book);
            }
        }
        return listAsHashmap;
    }

    @Nullable
    private static String getAsString(String filename)
    {
        // Stays null when the file does not exist or reading fails, because both exceptions are
        // swallowed.
        String ret = null;

        try
        {
            InputStream inputStream = AudiobookApplication.get().openFileInput(filename);

            if (inputStream != null)
            {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();

                // Lines are joined without separators, which keeps the JSON intact because line
                // breaks between tokens are only whitespace.
                while ((receiveString = bufferedReader.readLine()) != null)
                {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            } else
            {
                ret = "";
            }
        }
        catch (FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }

        return ret;
    }

    public static void sortList(ArrayList<Book> scannedList)
    {
        Collections.sort(scannedList, new Comparator<Book>()
        {
            @Override
            public int compare(Book book1, Book book2)
            {
                int comparison = book1.name().compareTo(book2.name());
                // Equal names never compare as 0 for two books: their folders' paths order them.
                if (comparison == 0) comparison = book1.path().compareTo(book2.path());

                return comparison;
            }
        });
    }

    public static void saveCurrentList()
    {
        // Relies on the manual flag from the last getPrefs or setPrefs call, and on the list that
        // class last loaded into its cache.
        if (Library.isManualChosen())
        {
            Log.d(TAG, "PROFILE: saveCurrentList(), ManualList");
            ManualList.save();
        } else
        {
            Log.d(TAG, "PROFILE: saveCurrentList(), RawList");
            RawList.save();
        }
    }
}
