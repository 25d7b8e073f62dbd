package com.mitara.audiobook.sugar;

import android.app.Activity;
import android.view.View;

/**
 * Used to substitute the 'findViewById' method. Allows calling
 * <pre>
 *     Find.view(root, id)
 * </pre>
 * instead of the more verbose
 * <pre>
 *     findViewById(id)
 * </pre>
 *
 * This only works where one has 'view' or 'activity' object in scope
 */
public class Find {

    /**
     * Finds the view from the specified view.
     *
     * @param id The id of the desired view.
     * @param <T> The desired view will be found from the generic argument.
     * @return The view with the corresponding id or null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T view(View root, int id) {
        // The cast is unchecked, so a mismatched target type surfaces as a ClassCastException
        // where the caller assigns the result, not here. A null root yields null instead of
        // throwing.
        return (T) (root != null ? root.findViewById(id) : null);
    }

    /**
     * Finds the view from the specified activity.
     *
     * @param id The id of the desired view.
     * @param <T> The desired view will be found from the generic argument.
     * @return The view with the corresponding id or null.
     */
    public static <T> T view(Activity root, int id) {
        // Same unchecked cast and null handling as the View overload.
        return (T) (root != null ? root.findViewById(id) : null);
    }
}
