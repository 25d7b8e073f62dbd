/*
 * Android home-screen widget provider for the audiobook player. onUpdate first starts
 * AudiobookService with the added-widget action, then builds the base layout, wires the cover to
 * open MainActivity and the play, forward and rewind buttons to service actions, and applies it to
 * the given widget ids. onReceive handles refresh broadcasts carrying title, part and cover path,
 * and play/pause state broadcasts; each builds a fresh RemoteViews and applies it partially to
 * every instance of this widget.
 */
package com.mitara.audiobook.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.mitara.audiobook.AudiobookApplication;
import com.mitara.audiobook.AudiobookService;
import com.mitara.audiobook.Constants;
import com.mitara.audiobook.MainActivity;
import com.mitara.audiobook.R;
import com.mitara.audiobook.utils.BitmapUtils;

import java.io.File;

public class WidgetProvider extends AppWidgetProvider {
    private static final String TAG = WidgetProvider.class.getSimpleName();

    /**
     * Cover file path from the refresh broadcast's "book_cover" extra, set just before
     * getWidgetCoverArt reads it, so those two steps must stay in that order.
     */
    private String image;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d(TAG, "widget onUpdate");
        try {
            Intent updateIntent = new Intent(context, AudiobookService.class);
            updateIntent.setAction(Constants.ACTION_UPDATE_WHEN_ADDED_WIDGET);

            // The pending intent is sent at once instead of being attached to a view, so the
            // service runs the added-widget action as soon as onUpdate runs; a cancelled intent is
            // only printed and the layout setup below still happens.
            PendingIntent pendingUpdate = PendingIntent.getService(
                    AudiobookApplication.get(), 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingUpdate.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }

        RemoteViews remoteViews = setBackgroundDrawable(context);

        remoteViews.setOnClickPendingIntent(R.id.widget_image, getPendingActivityIntent(context));
        remoteViews.setOnClickPendingIntent(R.id.widget_play_button,
                getPendingServiceIntent(context, Constants.ACTION_PLAYPAUSE));
        remoteViews.setOnClickPendingIntent(R.id.widget_forward_button,
                getPendingServiceIntent(context, Constants.ACTION_FAST_FORWARD));
        remoteViews.setOnClickPendingIntent(R.id.widget_rewind_button,
                getPendingServiceIntent(context, Constants.ACTION_REWIND));

        // A full update replaces the whole view set on these ids, unlike the partial updates done
        // from onReceive.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    /**
     * Returns a new, empty RemoteViews for the layout matching the API level: devices below
     * Lollipop get the below_lollipop layout, all others the standard one.
     */
    private RemoteViews setBackgroundDrawable(Context context) {
        RemoteViews remoteViews;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_initial_layout_below_lollipop);
        } else {
            remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_initial_layout);
        }
        return remoteViews;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Deletion is routed to onDeleted by hand with the single id from the extras; an invalid
        // id is ignored, and super.onReceive is not called in this branch.
        if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = intent.getExtras().getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[]{appWidgetId});
            }
        } else {
            if (action.equals(Constants.ACTION_REFRESH_WIDGET)) {
                RemoteViews remoteViews = setBackgroundDrawable(context);

                // Missing extras come back as null, so the texts are set to null and the cover
                // falls back to the default image.
                String bookTitle = intent.getStringExtra("book_title");
                String bookPart = intent.getStringExtra("book_part");
                image = intent.getStringExtra("book_cover");

                remoteViews.setTextViewText(R.id.widget_book_part, bookPart);
                remoteViews.setTextViewText(R.id.widget_book_title, bookTitle);
                remoteViews.setImageViewBitmap(R.id.widget_image, getWidgetCoverArt());

                updateWidget(context, remoteViews);
            }
            if (action.equals(Constants.ACTION_UPDATE_PLAYPAUSE_WIDGET)) {
                RemoteViews remoteViews = setBackgroundDrawable(context);
                Bundle extras = intent.getExtras();
                // With no extras the button background is left as is, but the partial update is
                // still sent.
                if (extras != null) {
                    boolean buttonState = extras.getBoolean(Constants.EXTRA_BUTTON_STATE);
                    // True shows the pause icon, false the play icon.
                    if (buttonState) {
                        remoteViews.setInt(R.id.widget_play_button, "setBackgroundResource", R.drawable.ic_action_pause);
                    } else {
                        remoteViews.setInt(R.id.widget_play_button, "setBackgroundResource", R.drawable.ic_action_play);
                    }
                }

                updateWidget(context, remoteViews);
            }
            // Lets the base class dispatch the standard widget broadcasts, such as the update that
            // ends in onUpdate.
            super.onReceive(context, intent);
        }
    }

    private void updateWidget(Context context, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
        // Updates every instance of this widget with the same views, partially, so the click
        // handlers from onUpdate and what the other broadcast set stay.
        manager.partiallyUpdateAppWidget(manager.getAppWidgetIds(thisWidget), views);
    }

    /**
     * Decodes the cover sampled to about 200 by 200; if the path is null, the file is missing or
     * decoding returns null, the default widget cover resource is decoded instead.
     */
    private Bitmap getWidgetCoverArt() {
        int size = 200;
        Bitmap cover = null;
        if (image != null) {
            File file = new File(image);
            if (file.exists())
                cover = BitmapUtils.decodeSampledBitmapFromFilePath(image, size, size);
        }
        if (cover == null) {
            Resources resources = AudiobookApplication.get().getResources();
            cover = BitmapUtils.decodeSampledBitmapFromResource(resources, R.drawable.icon_default_cover_widget, size, size);
        }
        return cover;
    }

    /**
     * Broadcast PendingIntent back to this provider's own class with the given action, request
     * code 0 and no flags.
     */
    protected PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    /**
     * All service intents share request code 0 but differ by action, so they stay separate
     * PendingIntents; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
     */
    protected PendingIntent getPendingServiceIntent(Context context, String action) {
        Intent intent = new Intent(context, AudiobookService.class);
        intent.setAction(action);
        return PendingIntent.getService(AudiobookApplication.get(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Tapping the cover opens MainActivity.
     */
    protected PendingIntent getPendingActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }
}
