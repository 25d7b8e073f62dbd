/*
 * Pulls the cover art embedded in each scanned book's first audio part, saves it as a file in the
 * app's private files directory, and derives display colours from it. extractCoverArtsForBooks
 * drives the flow: extractImage reads the picture bytes, then writeImageToFile stores them and the
 * path is set on the book. Only after that can extractImagePalette run, because it decodes the
 * picture back from that stored path. Books without embedded art get no image path and no colours.
 */
package com.mitara.audiobook.book;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.support.v7.graphics.Palette;

import com.mitara.audiobook.AudiobookApplication;
import com.mitara.audiobook.sugar.Logcat;
import com.mitara.audiobook.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageUtils
{
    private static final String TAG = ImageUtils.class.getSimpleName();

    public static void extractCoverArtsForBooks(ArrayList<Book> scannedList)
    {
        for (Book book : scannedList)
        {
            // Only the first part is checked, so parts() must hold at least one entry; get(0) on
            // an empty list throws.
            book.image = extractImage(book.parts().get(0));

            if (book.image != null)
            {
                // The image file is named after the book's folder path, so books with the same
                // name keep their own covers.
                book.setImagePath(writeImageToFile(book.image, book.path().replace(File.separatorChar, '_')));
                extractImagePalette(book);
            } else
            {
                book.image = null;
            }
        }
    }

    private static void extractImagePalette(Book book)
    {
        if (book.imagePath() != null)
        {
            File imageFile = new File(book.imagePath());
            if (imageFile.exists())
            {
                // A downsampled bitmap, requested at 500 by 500, keeps palette generation cheap; a
                // null decode skips the colours.
                Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFilePath(book.imagePath(), 500, 500);

                try {
                    if (bitmap != null) {
                        Palette palette = new Palette.Builder(bitmap).generate();
                        if (palette.getSwatches().size() > 0) {
                            {
                                Palette.Swatch swatch1;
                                // Takes the second swatch when the palette has several and the
                                // only one otherwise, and one swatch supplies the background, body
                                // text and title text colours.
                                if (palette.getSwatches().size() > 1) {
                                    swatch1 = palette.getSwatches().get(1);
                                } else {
                                    swatch1 = palette.getSwatches().get(0);
                                }

                                book.setBackgroundColor(swatch1.getRgb());
                                book.setBodyTextColor(swatch1.getBodyTextColor());
                                book.setTitleTextColor(swatch1.getTitleTextColor());
                            }
                        }
                    }
                }
                catch (IllegalStateException e) {
                    // palette could not be generated, the book keeps its default colours
                }
            }
        }
    }

    private static byte[] extractImage(BookPart part)
    {
        byte[] artwork = null;
        try
        {
            // Any failure from the retriever, such as an unreadable data source, is logged and
            // leaves the result null, which the caller treats as no cover.
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(part.path);
            artwork = mmr.getEmbeddedPicture();
            mmr.release();
        }
        catch (Exception e)
        {
            Logcat.write(TAG, (part.name + " - CRASH - " + part.name + ", " + e.getMessage()));
        }
        return artwork;
    }

    private static String writeImageToFile(byte[] imageRawData, String fileName)
    {
        // Example: a book folder /sdcard/Books/Tale becomes the file _sdcard_Books_Tale here, and
        // an existing file of that name is overwritten.
        String path = AudiobookApplication.get().getFilesDir().getPath()
                      + "/" + fileName;
        try (FileOutputStream osw = new FileOutputStream(
                    path))
        {
            osw.write(imageRawData);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return path;
    }
}
