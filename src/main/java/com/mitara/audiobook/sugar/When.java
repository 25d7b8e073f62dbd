package com.mitara.audiobook.sugar;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * This class is a summarisation for a Behavior, <b>When</b> a specific thing has happened.
 */
public class When {
    private ArrayList<View> views = new ArrayList<>();
    private Runnable job;

    /**
     * Creates When with a new Runnable to be executed in the background.
     * @param job The Runnable to be executed before the completion callback.
     */
    private When(Runnable job) {
        // Built this way, views stays empty, so the listener methods do nothing on this instance.
        this.job = job;
    }

    /**
     * Constructor for the When class. This constructor
     * adds each of the Views to the Views list.
     *
     * @param views The Views which will be associated with a Behavior.
     */
    private When(View... views) {
        // job stays null here, so isComplete and isCompleteDoInUi on this instance throw on the
        // background thread.
        for (View view : views)
            this.views.add(view);
    }

    /**
     * Static method for when there are multiple views to be set onClick listeners.
     *
     * @param view The Views which will be associated with a Behavior.
     * @return A new When class with all the Views provided as it's members.
     */
    public static When when(View... view) {
        return new When(view);
    }

    /**
     * Static method for working with Threads. This method
     * saves the job to be executed in the background.
     *
     * @param job The Runnable to be executed before the completion callback.
     * @return A new When class holding @job.
     */
    public static When when(Runnable job) {
        return new When(job);
    }

    /***
     * A job is to be executed and afterwards the given Runnable is run.
     * <b>NOTE:</b> this method takes care of creating the new Thread.
     *
     * @param then The new Runnable which will be run after this job is completed.
     */
    public void isComplete(final Runnable then) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // then runs on the same background thread, not the UI thread, and only if job
                // returns without throwing.
                job.run();
                then.run();
            }
        }).start();
    }

    /***
     * A job is to be executed and afterwards the given Runnable is run on the UI thread.
     * <b>NOTE:</b> this method takes care of creating the new Thread.
     *
     * @param then The new Runnable which will be run after this job is completed.
     */
    public void isCompleteDoInUi(final Runnable then) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                job.run();
                // Only the completion is handed to the UI thread. job itself still runs off it,
                // and an exception in job skips then.
                Run.runOnUiThread(then);
            }
        }).start();
    }

    /***
     * Sets the onClickListener of the supplied View.
     *
     * @param v The view to be set.
     * @param onClick The OnClickListener to be set to the supplied View.
     */
    public static void clicked(View v, View.OnClickListener onClick) { v.setOnClickListener(onClick); }

    /***
     * Sets the OnLongClickListener of each of the supplied Views.
     *
     * @param onLongClick The OnLongClickListener to be set to all of the views in View's array.
     */
    public void isLongClicked(View.OnLongClickListener onLongClick) {
        // setOnLongClickListener replaces any listener already on the view.
        for (View v : views)
            v.setOnLongClickListener(onLongClick);
    }

    /***
     * Sets the onClickListener of each of the supplied Views, except in the
     * Android Studio edit mode.
     *
     * @param onClick The OnClickListener to be set to all of the views in View's array.
     */
    public void isClicked(View.OnClickListener onClick) {
        // Views in layout editor preview mode are skipped. isLongClicked and isTouched have no
        // such check.
        for (View v : views)
            if (!v.isInEditMode())
                v.setOnClickListener(onClick);
    }

    /***
     * Sets the onClickListener of each of the supplied Views.
     *
     * @param stuff The stuff to be executed when the views have been tapped.
     */
    public void isClicked(final Runnable... stuff) {
        // Every view gets its own listener, but all share the same stuff array. Each tap runs
        // every Runnable in order and ignores which view was tapped.
        for (View v : views)
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (Runnable stoof : stuff)
                        stoof.run();
                }
            });
    }

    /***
     * Sets the OnTouchListener of each of the supplied Views.
     *
     * @param onTouch The OnTouchListener to be set to all of the views in View's array.
     */
    public void isTouched(View.OnTouchListener onTouch) {
        for (View v : views)
            v.setOnTouchListener(onTouch);
    }

    /***
     * Sets the OnLayoutChangeListener of the supplied View.
     *
     * @param view The View to set the OnLayoutChangeListener to.
     * @param listener The OnLayoutChangeListener to be added to the supplied View.
     */
    public static void layoutIsChangedFor(View view, View.OnLayoutChangeListener listener) {
        // This adds rather than replaces, so repeated calls stack listeners on the same view.
        view.addOnLayoutChangeListener(listener);
    }

    /***
     * Sets the OnItemSelectedListener of the supplied AdapterView.
     *
     * @param view The AdapterView to set the OnItemSelectedListener to.
     * @param listener The OnItemSelectedListener to be added to the supplied View.
     */
    public static void itemSelectedIn(AdapterView view, AdapterView.OnItemSelectedListener listener) {
        // Replaces any previous OnItemSelectedListener on the AdapterView.
        view.setOnItemSelectedListener(listener);
    }

    /***
     * Sets the OnPageChangeListener of the supplied ViewPager.
     *
     * @param view The ViewPager to set the OnPageChangedListener to.
     * @param listener The OnPageChangedListeneras to be added to the supplied View.
     */
    public static void pageChanged(ViewPager view, ViewPager.OnPageChangeListener listener) {
        // Like layoutIsChangedFor, this adds a listener, and earlier page listeners stay
        // registered.
        view.addOnPageChangeListener(listener);
    }


}
