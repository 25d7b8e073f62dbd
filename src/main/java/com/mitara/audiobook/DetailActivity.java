/*
 * Shows one book from the launching intent's extras: title, cover path, background and text
 * colours, and whether it is the current book. When the button is tapped, it records an analytics
 * event and finishes with RESULT_OK, returning the book's "path" extra as "chosen_book_path".
 */
package com.mitara.audiobook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitara.audiobook.analytics.Analytics;
import com.squareup.picasso.Picasso;

import java.io.File;

public class DetailActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        String title = getIntent().getStringExtra("name");
        final String imagePath = getIntent().getStringExtra("imagePath");
        // Gray background and white text are used when the caller sends no colours.
        int backgroundColor = getIntent().getIntExtra("background_color", Color.GRAY);
        int textColor = getIntent().getIntExtra("text_color", Color.WHITE);
        // This flag only changes the button label, "Continue" versus "Choose Book". The result
        // returned is the same either way.
        boolean isCurrentBook = getIntent().getBooleanExtra("currentBook", false);

        RelativeLayout background = (RelativeLayout) findViewById(R.id.detail_background);
        if (background != null) background.setBackgroundColor(backgroundColor);

        ImageView coverImage = (ImageView) findViewById(R.id.cover_image);
        setCoverImage(imagePath, coverImage);

        TextView bookTitle = (TextView) findViewById(R.id.title_text);
        if (bookTitle != null) {
            Font.RobotoRegular(bookTitle);
            bookTitle.setTextColor(textColor);
            bookTitle.setText(title);
        }

        // Final so the click listener can return it. If the extra is missing, null is returned as
        // the chosen path.
        final String path = getIntent().getStringExtra("path");

        Button chooseBookButton = (Button) findViewById(R.id.choose_book_button);
        if (chooseBookButton != null) {
            if (isCurrentBook) {
                chooseBookButton.setText("Continue");
            } else {
                chooseBookButton.setText("Choose Book");
            }

            chooseBookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.pickBook("CHOSEN");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("chosen_book_path", path);
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });

        }
    }

    /**
     * With a path, loads the file and falls back to the empty-cover drawable if loading fails.
     * Without one, loads that drawable directly. RGB_565 uses 2 bytes per pixel instead of the 4
     * of ARGB_8888. fit() with centerCrop scales the image to the view's bounds and crops any
     * overflow.
     */
    private void setCoverImage(String imagePath, ImageView imageView) {
        if (imagePath != null) {
            Picasso.with(AudiobookApplication.get())
                    .load(Uri.fromFile(new File(imagePath)))
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.empty_cover_art)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        } else {
            Picasso.with(AudiobookApplication.get())
                    .load(R.drawable.empty_cover_art)
                    .config(Bitmap.Config.RGB_565)
                    .error(R.drawable.empty_cover_art)
                    .fit()
                    .centerCrop()
                    .into(imageView);
        }
    }
}
