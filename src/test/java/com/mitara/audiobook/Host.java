package com.mitara.audiobook;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves to the caller: Android creates the service that an
 * activity binds and hands its binder back.
 */
class Host {

    static AudiobookService bindableService() {
        ServiceController<AudiobookService> controller = Robolectric.buildService(AudiobookService.class).create();
        AudiobookService service = controller.get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudiobookService.class),
                service.onBind(new Intent()));
        return service;
    }
}
