package com.mitara.audiobook;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The storage roots to scan for books and to offer as Internal Card or SD Card.
 */
class ExternalStorage {

    /**
     * The primary storage first, then the root of every other volume the app has a folder on
     * (the part of its path before /Android/data/).
     */
    static String[] allLocations(Context context) {
        Set<String> locations = new LinkedHashSet<>();
        locations.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        for (File appDir : context.getExternalFilesDirs(null)) {
            if (appDir != null) {
                String path = appDir.getAbsolutePath();
                int androidDir = path.indexOf("/Android/data/");
                locations.add(androidDir > 0 ? path.substring(0, androidDir) : path);
            }
        }
        return locations.toArray(new String[0]);
    }
}
