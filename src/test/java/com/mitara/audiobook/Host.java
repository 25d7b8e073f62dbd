package com.mitara.audiobook;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: Android creates the service that an
 * activity binds and hands its binder back, and installing the app puts its bundled tools into
 * dataDir/lib.
 */
class Host {

    static void installMp4Tools() throws IOException {
        File lib = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "lib");
        lib.mkdirs();
        for (String tool : new String[]{"libmp4chaps.so", "libmp4info.so"}) {
            File installed = new File(lib, tool);
            Files.copy(Paths.get("stubs/lib", tool), installed.toPath(), StandardCopyOption.REPLACE_EXISTING);
            installed.setExecutable(true);
        }
    }

    /**
     * An audio file whose length the media retriever and the player answer, as a phone reads it
     * from the file.
     */
    static File audioFile(File folder, String name, int durationMillis) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        file.createNewFile();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMillis));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        return file;
    }

    static AudiobookService bindableService() {
        ServiceController<AudiobookService> controller = Robolectric.buildService(AudiobookService.class).create();
        AudiobookService service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudiobookService.class),
                service.onBind(new Intent()));
        return service;
    }
}
