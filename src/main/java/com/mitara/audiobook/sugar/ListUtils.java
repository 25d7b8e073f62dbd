package com.mitara.audiobook.sugar;

import java.util.List;

/**
 * Utility class for Lists.
 */
public class ListUtils {

    /**
     * Checks whether a list is null or empty.
     *
     * @param list The list to be checked.
     * @return True if the list is null or empty, false otherwise.
     */
    public static boolean isNullOrEmpty(List list) {
        // Null is treated like an empty list, so callers need no separate null check. The raw type
        // accepts any element type.
        return list == null || list.isEmpty();
    }

    /**
     * Checks whether a list is neither null nor empty.
     *
     * @param list The list to be checked.
     * @return True if the list is not null and not empty, false otherwise.
     */
    public static boolean isNotNullOrEmpty(List list) {
        return !isNullOrEmpty(list);
    }
}
