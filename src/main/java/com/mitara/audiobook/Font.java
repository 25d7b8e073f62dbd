/*
 * Applies bundled Roboto typefaces from the assets folder to a TextView and returns the same view.
 * Each call loads the font file again through Typeface.createFromAsset.
 */
package com.mitara.audiobook;

import android.graphics.Typeface;
import android.widget.TextView;

public class Font {

    public static TextView RobotoRegular(TextView textView) {
        Typeface myTypeface = Typeface.createFromAsset(AudiobookApplication.get().getAssets(), "fonts/Roboto-Regular.ttf");
        textView.setTypeface(myTypeface);
        return textView;
    }

    public static TextView RobotoRegularCondensed(TextView textView) {
        Typeface myTypeface = Typeface.createFromAsset(AudiobookApplication.get().getAssets(), "fonts/RobotoCondensed-Regular.ttf");
        textView.setTypeface(myTypeface);
        return textView;
    }
}
