/*
 * Lets the user pick the root folder of the audiobook library. If a path is already saved under
 * SAVED_PATH_TO_DIRECTORY, it shows that path with a Done button and a "Change Root Folder"
 * button. Otherwise it lists one button per storage location. Tapping a storage button opens a
 * DirectoryChooserFragment that starts in that location. When a directory is picked, it is passed
 * to Library.setPrefs, the chooser is dismissed and the activity finishes with RESULT_OK. mDialog
 * is the chooser shared by openDirectory and both chooser callbacks.
 */
package com.mitara.audiobook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mitara.audiobook.book.Library;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class ChooseRootDirectoryActivity extends AppCompatActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {

    private final static String TAG = ChooseRootDirectoryActivity.class.getSimpleName();
    private static final String SHARED_PREFS = "SHARED_PREFS";
    private static final String SAVED_PATH_TO_DIRECTORY = "saved_file_to_directory";
    /**
     * Set either by openDirectory or by the lookup in onCreate; the chooser callbacks dismiss
     * whichever instance it holds.
     */
    private DirectoryChooserFragment mDialog;
    private TextView mDirectoryTextView;
    private SharedPreferences sharedPref;
    private AppCompatButton doneButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chooser_dialog);
        // A chooser that was open before the activity was recreated is shown again by Android.
        mDialog = (DirectoryChooserFragment) getFragmentManager().findFragmentByTag(TAG);
        final LinearLayout layout = (LinearLayout) findViewById(R.id.button_layout);
        sharedPref = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Null when nothing has been saved yet, which sends onCreate to the storage-button branch
        // below.
        String path = sharedPref.getString(SAVED_PATH_TO_DIRECTORY, null);

         // Kept as a field because setupChangeButton makes it visible once the change button is
         // added.
         doneButton = (AppCompatButton) findViewById(R.id.done_button);
        if (doneButton != null) {
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent returnIntent = new Intent();
                    // Done returns RESULT_OK with an empty intent and leaves the saved path as it
                    // was.
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            });
        }
        AppCompatButton cancelButton = (AppCompatButton) findViewById(R.id.cancel_button);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finishes without calling setResult, so the caller receives Android's default
                    // RESULT_CANCELED.
                    finish();
                }
            });
        }
        mDirectoryTextView = (TextView) findViewById(R.id.textDirectory);
        if (mDirectoryTextView != null && path != null) {
            mDirectoryTextView.setText(path);
            // A saved path exists: show it and offer to change it rather than listing storage
            // locations at once.
            setupChangeButton(layout);
        } else {
            if (mDirectoryTextView != null) mDirectoryTextView.setText("Path to root folder");
            setButtonLayout(layout);
        }
    }

    /**
     * Adds a full-width button that hides itself on tap and appends the storage buttons below it
     * in the same layout.
     */
    private void setupChangeButton(final LinearLayout layout) {
        final Button button = new Button(this);
        button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        button.setText("Change Root Folder");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                button.setVisibility(View.GONE);
                setButtonLayout(layout);
            }
        });

        if (layout != null) {
            layout.addView(button);
            doneButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds one full-width button per path from ExternalStorage.allLocations. A path containing
     * "emulated", such as "/storage/emulated/0", is labelled Internal Card, and any other path is
     * labelled SD Card.
     */
    private void setButtonLayout(LinearLayout layout) {
        String[] dirs = ExternalStorage.allLocations(this);
        Log.d(TAG, "Number of storage directories: " + dirs.length);

        for (String dir : dirs) {
            Log.d(TAG, "directories - " + dir);
            Button button = new Button(this);
            button.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (dir.contains("emulated")) {
                button.setText("Internal Card");
            } else {
                button.setText("SD Card");
            }
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button captures its own dir, so the chooser opens in the location that
                    // button stands for.
                    openDirectory(dir);
                }
            });

            if (layout != null) {
                layout.addView(button);
            }
        }
    }

    @Override
    public void onSelectDirectory(@NonNull String path) {
        mDirectoryTextView.setText(path);
        Log.d(TAG, "onSelectDirectory path: " + path);
        Library.setPrefs(path);
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        // The chooser fragment is dismissed before finishing so it is not shown again when the
        // activity is torn down.
        mDialog.dismiss();
        finish();
    }

    @Override
    public void onCancelChooser() {
        // Only the chooser closes; the activity stays open so another location can be tried.
        mDialog.dismiss();
    }

    /**
     * The chooser accepts read-only directories and suggests an editable new folder name,
     * "Audiobook".
     */
    private void openDirectory(String path) {
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("Audiobook")
                .allowNewDirectoryNameModification(true)
                .allowReadOnlyDirectory(true)
                .initialDirectory(path)
                .build();

        mDialog = DirectoryChooserFragment.newInstance(config);
        // Shown under TAG, the same tag onCreate uses to find it again after recreation.
        mDialog.show(getFragmentManager(), TAG);
    }
}
