package com.mitara.audiobook;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The host's widget manager, as a phone's: an update replaces a widget's views, where Robolectric's
 * manager applies it over the views that are there, and a partial update, which Robolectric leaves
 * undone, applies over them. robolectric.properties installs it.
 */
@Implements(AppWidgetManager.class)
public class PhoneAppWidgetManager extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(int[] appWidgetIds, RemoteViews views) {
        setAlwaysRecreateViewsDuringUpdate(true);
        super.updateAppWidget(appWidgetIds, views);
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        setAlwaysRecreateViewsDuringUpdate(false);
        super.updateAppWidget(appWidgetIds, views);
    }
}
