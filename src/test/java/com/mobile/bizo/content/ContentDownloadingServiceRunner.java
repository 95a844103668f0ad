/*
 * Creates the content service for one intent with Robolectric and calls onHandleIntent directly,
 * so that intent's work finishes before run returns. The class sits in the service's package so
 * the protected onHandleIntent is reachable.
 */
package com.mobile.bizo.content;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;

/** Runs one intent of the content service on the calling thread, as its worker thread would. */
public final class ContentDownloadingServiceRunner {

    public static void run(Application app, Intent intent) {
        ContentDownloadingService service = Robolectric.buildService(ContentDownloadingService.class, intent).create().get();
        service.onHandleIntent(intent);
    }

    private ContentDownloadingServiceRunner() {
    }
}
