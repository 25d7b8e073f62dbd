package com.mitara.audiobook.book;

import android.graphics.Color;

import com.mitara.audiobook.AudiobookApplication;
import com.mitara.audiobook.bookmark.Bookmark;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A book is a folder of audio files, or a chaptered m4b file, with the listener's place in it.
 * Gson writes it to the list files through Lists; the cover bytes are saved as a file by
 * ImageUtils and stay out of the JSON.
 */
public class Book
{
    /**
     * Read states: a book with saved progress, and the book being read, which GridViewAdapter
     * draws with the service's progress.
     */
    public static final int READ_STATE_STARTED = 1;
    public static final int READ_STATE_READING = 3;
    private static final String EXAMPLE_BOOK_FILE = "example_book.mp3";
    /**
     * Folders shorter than this in all are taken for music, not for audiobooks.
     */
    private static final long MIN_AUDIOBOOK_MILLIS = 60 * 60 * 1000;

    public transient byte[] image;
    private String name;
    private String path;
    private String imagePath;
    private String author;
    private int backgroundColor = Color.DKGRAY;
    private int titleTextColor = Color.WHITE;
    private int bodyTextColor = Color.LTGRAY;
    private List<BookPart> parts = new ArrayList<>();
    private int lastKnownPartIndex = 0;
    private int lastKnownPosition = 0;
    private int readState = 0;
    private float readingSpeed = 1.0f;
    private List<Bookmark> bookmarks = new ArrayList<>();

    private Book()
    {
    }

    public static Book create(String path, String name)
    {
        Book book = new Book();
        book.path = path;
        book.name = name;
        return book;
    }

    /**
     * The settings tile at the end of the grid.
     */
    public static Book createHandleBook()
    {
        Book book = create("handle_book_item", "Settings");
        book.backgroundColor = Color.rgb(38, 50, 56);
        return book;
    }

    /**
     * The book shown in demo mode. It plays a short recording that ships in the assets, copied
     * out once so that the player can open it as a file.
     */
    public static Book getExampleBook()
    {
        Book book = create("example_book", "Example Book");
        File file = new File(AudiobookApplication.get().getFilesDir(), EXAMPLE_BOOK_FILE);
        if (!file.exists())
        {
            try (InputStream in = AudiobookApplication.get().getAssets().open(EXAMPLE_BOOK_FILE);
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, read);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        book.add(file);
        return book;
    }

    public void add(File file)
    {
        Metadata.extractMetadataFrom(file).andInjectIn(parts);
    }

    public List<BookPart> parts()
    {
        return parts;
    }

    public String name()
    {
        return name;
    }

    public String path()
    {
        return path;
    }

    public String imagePath()
    {
        return imagePath;
    }

    public void setImagePath(String imagePath)
    {
        this.imagePath = imagePath;
    }

    public String author()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public int getBackgroundColor()
    {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        this.backgroundColor = backgroundColor;
    }

    public int getTitleTextColor()
    {
        return titleTextColor;
    }

    public void setTitleTextColor(int titleTextColor)
    {
        this.titleTextColor = titleTextColor;
    }

    public void setBodyTextColor(int bodyTextColor)
    {
        this.bodyTextColor = bodyTextColor;
    }

    public boolean isM4b()
    {
        return !parts.isEmpty() && BookUtils.isM4aOrM4bFile(new File(parts.get(0).path));
    }

    /**
     * A scanned folder is an audiobook when it holds an m4b or m4a book, or lasts an hour or more.
     */
    public boolean isAudioBook()
    {
        return isM4b() || durationMillis() >= MIN_AUDIOBOOK_MILLIS;
    }

    public int lastKnownPartIndex()
    {
        return lastKnownPartIndex;
    }

    public int lastKnownPosition()
    {
        return lastKnownPosition;
    }

    /**
     * store saves the current list with the change (Lists.saveCurrentList()).
     */
    public void setLastKnownPosition(int partIndex, int position, boolean store)
    {
        lastKnownPartIndex = partIndex;
        lastKnownPosition = position;
        store(store);
    }

    public int getReadState()
    {
        return readState;
    }

    public void setReadState(int readState, boolean store)
    {
        this.readState = readState;
        store(store);
    }

    public boolean reading()
    {
        return readState == READ_STATE_READING;
    }

    public float getReadingSpeed()
    {
        return readingSpeed;
    }

    public void setReadingSpeed(float readingSpeed, boolean store)
    {
        this.readingSpeed = readingSpeed;
        store(store);
    }

    public List<Bookmark> getBookmarks()
    {
        return bookmarks;
    }

    public void addBookmark(Bookmark bookmark)
    {
        bookmarks.add(bookmark);
    }

    public long durationMillis()
    {
        long duration = 0;
        for (BookPart part : parts)
        {
            duration += part.durationMillis;
        }
        return duration;
    }

    /**
     * The durations of the parts before the saved one, plus the saved position in it.
     */
    public long progressMillis()
    {
        long progress = lastKnownPosition;
        for (int i = 0; i < lastKnownPartIndex && i < parts.size(); i++)
        {
            progress += parts.get(i).durationMillis;
        }
        return progress;
    }

    private void store(boolean store)
    {
        if (store)
        {
            Lists.saveCurrentList();
        }
    }

    @Override
    public String toString()
    {
        return name;
    }
}
