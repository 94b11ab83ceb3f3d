package com.fenrevel.replacesonginvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.bytedeco.ffmpeg.global.avutil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Starts the app under Robolectric, which stands in for the phone (the README's start command):
 * ActivityMainLauncher is launched with the export's extras, taken from system properties, and
 * the service that it starts is then run as Android runs an IntentService. The export is left
 * under the folder that the property out names, "exports" unless set.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static {
        // FFmpeg's log, which the service turns on, says only what went wrong.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
    }

    /** Keeps every notification the app posts, in order, also the exporting one, which the app removes. */
    @Implements(NotificationManager.class)
    public static class RecordingNotificationManager extends ShadowNotificationManager {
        public static final List<Notification> posted = new CopyOnWriteArrayList<>();

        @Override
        @Implementation
        protected void notify(String tag, int id, Notification notification) {
            posted.add(notification);
            super.notify(tag, id, notification);
        }
    }

    /** Android's part: starts the service that the app asked for, with its intent. */
    public static ServiceController<ServiceVideoProcessing> startRequestedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ServiceVideoProcessing.class, intent).create().startCommand(0, 1);
    }

    /** Waits until the service's worker has handled the intent and stopped it, then destroys it. */
    public static void awaitEnd(ServiceController<ServiceVideoProcessing> service) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("the export did not end");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        service.destroy();
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(System.getProperty("out", "exports")).toAbsolutePath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMainLauncher.class)
                .putExtra("videoUri", System.getProperty("video"))
                .putExtra("audioUri", System.getProperty("song"))
                .putExtra("musicPosition", Integer.getInteger("musicPosition", 0))
                .putExtra("isOrignalSound", Boolean.getBoolean("isOrignalSound"))
                .putExtra("min", Long.getLong("min", 0));
        if (System.getProperty("max") != null) {
            intent.putExtra("max", Long.getLong("max"));
        }
        Robolectric.buildActivity(ActivityMainLauncher.class, intent).setup();
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
            return;
        }

        awaitEnd(startRequestedService());
        for (Notification notification : RecordingNotificationManager.posted) {
            System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        File export = new File(AppFlags.strname);
        System.out.println("Export: " + export + " (" + export.length() + " bytes)");
    }
}
