package com.mitara.audiobook;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's media retriever, as a phone's: it answers the picture embedded in a file, which
 * Robolectric's leaves to native code. robolectric.properties installs it.
 */
@Implements(MediaMetadataRetriever.class)
public class PhoneMediaMetadataRetriever extends ShadowMediaMetadataRetriever {
    static final Map<String, byte[]> pictures = new HashMap<>();
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return pictures.get(path);
    }
}
