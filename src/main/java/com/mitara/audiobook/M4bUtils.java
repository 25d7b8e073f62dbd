/*
 * Reads chapter and artist data from M4A/M4B files by running native command-line tools kept in
 * the app's lib folder, then parsing their text output line by line. addM4bPartsToList runs the
 * chapter lister and turns each "Chapter #" line into a BookPart, taking the name and start time
 * from fixed columns. It then fills in end times and durations from the next chapter's start and
 * the file's length. extractMp4BookInfo runs the info tool on each book's first file and copies
 * the Artist line into the book's author.
 */
package com.mitara.audiobook;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.mitara.audiobook.book.Book;
import com.mitara.audiobook.book.BookPart;
import com.mitara.audiobook.book.BookUtils;
import com.mitara.audiobook.sugar.Logcat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class M4bUtils {
    private static final String TAG = M4bUtils.class.getSimpleName();

    // Extract info from raw data and create book parts
    public static boolean addM4bPartsToList(List<BookPart> parts, File m4bFile) {
        String rawData = getRawM4bMetadata(m4bFile);
        // This is also false when the tool could not run, because getRawM4bMetadata then returns
        // an empty string; in that case parts is left untouched.
        boolean m4bChapterMetadataFound = rawData.contains("Chapter #");
        if (m4bChapterMetadataFound) {
            Logcat.write(TAG, "addM4bPartsToList");
            StringTokenizer rawDataTokenizer = new StringTokenizer(rawData, "\n");
            // getFileDuration gives 0 when the duration can't be read, and that 0 becomes the last
            // chapter's end time.
            int endTimeMillis = getFileDuration(m4bFile);
            int partCounter = 1;
            // Index of this file's first chapter, because parts may already hold entries added
            // before this call.
            int firstPartOfFile = parts.size();
            while (rawDataTokenizer.hasMoreTokens()) {
                // Read the next line
                String currentLine = rawDataTokenizer.nextToken().replaceAll("\t", "");
                if (currentLine.startsWith("Chapter #")) {
                    BookPart part = BookPart.create();
                    // Relies on the tool's fixed line layout: the name runs from column 31 up to
                    // just before the last character, and a line shorter than 32 characters would
                    // throw.
                    part.name = currentLine.substring(31, currentLine.length() - 1);
                    if (part.name.isEmpty()) {
                        // partCounter counts only this file's chapter lines, so a third chapter
                        // with no name becomes "Part 3".
                        part.name = "Part " + partCounter;
                    }
                    part.path = m4bFile.getPath();
                    part.sizeKb = String.valueOf(m4bFile.length());
                    part.startTimeMillis = getM4bChapterStartTime(currentLine);
                    parts.add(part);
                    part.flagAsM4b();
                    partCounter++;
                }
            }
            // Walks backwards so each chapter ends where the next one starts, and the last ends at
            // the file duration. Starts 0, 60000, 150000 with duration 200000 give durations
            // 60000, 90000, 50000. The loop covers only this file's chapters, not the parts of
            // earlier files added before this call.
            int tempEndTime = endTimeMillis;
            for (int ix = parts.size() - 1; ix >= firstPartOfFile; ix--) {
                int tempStartTime = parts.get(ix).getStartTimeMillis();
                parts.get(ix).setEndTimeMillis(tempEndTime);
                parts.get(ix).setDurationMillis(tempEndTime - tempStartTime);
                tempEndTime = tempStartTime;
            }
        }
        return m4bChapterMetadataFound;
    }

    /**
     * Parses columns 15 to 26, an HH:mm:ss.SSS offset, by putting the epoch date in front and
     * reading it in UTC, so getTime() returns the offset itself: "00:01:30.500" gives 90500. Any
     * parse failure is logged and gives 0.
     */
    private static int getM4bChapterStartTime(String chapterString) {
        int chapterStartTimeMillis = 0;
        String timeString = chapterString.substring(15, 27);
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
            // Without UTC, the device's time zone would shift every start time by its own offset.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date timeStamp = dateFormat.parse("1970-01-01 " + timeString);
            chapterStartTimeMillis = (int) timeStamp.getTime();
        } catch (Exception e) {
            Log.e(TAG, "Probable DateFormat mismatch", e);
        }
        return chapterStartTimeMillis;
    }

    /**
     * Returns METADATA_KEY_DURATION in milliseconds, or 0 when the file can't be opened or has no
     * duration, since parseInt of null throws and the exception is swallowed.
     */
    private static int getFileDuration(File m4bFile) {
        int fileDuration = 0;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(m4bFile.getPath());
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            fileDuration = Integer.parseInt(durationStr);
        } catch (Exception e) {
        }
        return fileDuration;
    }

    // Returns raw chapter info as a string - in this case the libmp4chaps command line utility
    private static String getRawM4bMetadata(File m4bFile) {
        String absolutePathToM4bFile = m4bFile.getPath();
        StringBuilder output = new StringBuilder();
        Process process;

        String libPath = AudiobookApplication.get().getApplicationInfo().dataDir + "/lib";
        String command = libPath + "/libmp4chaps.so";

        Log.d(TAG, libPath);
        Log.d(TAG, command);
        try {
            // Passing an argument array runs the tool without a shell, so a path containing spaces
            // stays a single argument.
            process = Runtime.getRuntime().exec(new String[]{command, "--list", absolutePathToM4bFile});
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // Read before waiting, so a long output can't fill the pipe and stall the tool.
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
            reader.close();
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String metadata = output.toString();
        Log.d(TAG, metadata);
        return metadata;
    }

    /**
     * Precondition: every book has at least one part, because only parts().get(0) is checked.
     */
    static void extractMp4BookInfo(List<Book> books) {
        for (Book book : books) {
            File m4bFile = new File(book.parts().get(0).path);
            if (BookUtils.isM4aOrM4bFile(m4bFile)) {
                String rawBookData = getRawM4bFileInfo(m4bFile);
                // Get the book author from raw data
                StringTokenizer rawDataTokenizer = new StringTokenizer(rawBookData, "\n");
                while (rawDataTokenizer.hasMoreTokens()) {
                    // Read the next line
                    String currentLine = rawDataTokenizer.nextToken().replaceAll("\t", "");
                    if (currentLine.startsWith(" Artist:")) {
                        // Skips the 8-character " Artist:" prefix plus one more character. A later
                        // Artist line overwrites an earlier one, and an empty value leaves the
                        // author unchanged.
                        String author = currentLine.substring(9, currentLine.length());
                        if (!author.isEmpty()) {
                            book.setAuthor(author);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the info tool's standard output with a newline after each line, or whatever was
     * collected before an exception.
     */
    private static String getRawM4bFileInfo(File m4bFile) {
        String absolutePathToM4bFile = m4bFile.getPath();
        StringBuilder output = new StringBuilder();
        Process process;
        String libPath = AudiobookApplication.get().getApplicationInfo().dataDir + "/lib";
        String command = libPath + "/libmp4info.so";

        try {
            process = Runtime.getRuntime().exec(new String[]{command, absolutePathToM4bFile});
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;

            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return output.toString();
    }

}
