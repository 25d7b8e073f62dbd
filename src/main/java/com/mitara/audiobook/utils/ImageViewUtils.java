package com.mitara.audiobook.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.mitara.audiobook.AudiobookApplication;
import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Utility class that helps with ImageViews.
 */
public class ImageViewUtils {

    /**
     * Sets the image displayed on an ImageView, from a specified filepath.
     *
     * @param imageView       The ImageView in which to load the Bitmap into.
     * @param imagePath       The path to the image file.
     * @param placeholder     The resource Id of the override placeholder.
     */
    public static void SetImageFromPath(ImageView imageView, String imagePath, int placeholder) {
        // A null path leaves the Uri null, so Picasso is handed no image and shows the
        // placeholder.
        Uri imageUri = null;
        if (imagePath != null)
            imageUri = Uri.fromFile(new File(imagePath));
        // RGB_565 uses half the memory of ARGB_8888 but drops alpha. fit() waits until imageView
        // has been laid out.
        Picasso.with(AudiobookApplication.get())
                .load(imageUri)
                .config(Bitmap.Config.RGB_565)
                .placeholder(placeholder)
                .error(placeholder)
                .fit()
                .centerInside()
                .into(imageView);
    }
}
