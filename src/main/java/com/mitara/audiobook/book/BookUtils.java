/*
 * Sorts files by the lower-cased end of their name: one check accepts any extension in a fixed
 * list of audio types, and the other accepts only the two MP4 audio extensions whose chapters and
 * author are read.
 */
package com.mitara.audiobook.book;

import java.io.File;
import java.util.Locale;

public class BookUtils
{
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".m4a", ".m4b", ".aac", ".ogg", ".oga", ".opus", ".wav", ".flac", ".wma"};

    /**
     * Decides by the file's extension, in any case.
     */
    public static boolean isAudio(File file)
    {
        // Lower-casing first means ".MP3" and ".mp3" match alike, and Locale.US keeps the result
        // the same whatever the device's language.
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS)
        {
            if (name.endsWith(extension))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The files whose chapters and author M4bUtils reads.
     */
    public static boolean isM4aOrM4bFile(File file)
    {
        String name = file.getName().toLowerCase(Locale.US);
        return name.endsWith(".m4a") || name.endsWith(".m4b");
    }
}
