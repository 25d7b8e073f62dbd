/*
 * Turns one audio file into book parts appended to a caller's list, used through the chained form
 * extractMetadataFrom(file).andInjectIn(parts). M4a and m4b files are first offered to M4bUtils.
 * When that call returns false, and for every other file, the whole file becomes a single part
 * whose duration the media retriever reads.
 */
package com.mitara.audiobook.book;

import android.media.MediaMetadataRetriever;

import com.mitara.audiobook.M4bUtils;
import com.mitara.audiobook.sugar.Logcat;

import java.io.File;
import java.util.List;

public class Metadata
{
    private static final String TAG = Metadata.class.getSimpleName();
    private final File source;

    public static Metadata extractMetadataFrom(File source)
    {
        return new Metadata(source);
    }

    private Metadata(File source)
    {
        this.source = source;
    }

    public void andInjectIn(List<BookPart> parts)
    {
        boolean addWholeFile = true;
        if (BookUtils.isM4aOrM4bFile(source))
        {
            // A false result from M4bUtils falls through to the single-part path below.
            addWholeFile = !M4bUtils.addM4bPartsToList(parts, source);
            Logcat.write(TAG, "M4b File andInjectIn " + source.getName());
        }

        if (addWholeFile)
        {
            BookPart part = BookPart.create();
            part.name = source.getName();
            part.path = source.getPath();
            part.sizeKb = String.valueOf(source.length());
            try
            {
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(source.getAbsolutePath());
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                mmr.release();
                part.durationMillis = Integer.parseInt(duration);
                part.endTimeMillis = part.durationMillis;
            } catch (Exception e)
            {
                // A missing or unparsable duration falls back to the fixed value 300000, and the
                // part is still added.
                part.durationMillis = 300000;
                Logcat.write(TAG, source.getParent() + " - CRASH - " + part.name + ", " + e.getMessage());
            }
            parts.add(part);
        }
    }
}
