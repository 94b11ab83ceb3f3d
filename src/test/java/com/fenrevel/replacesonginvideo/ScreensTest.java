/*
 * Robolectric tests of the screens reached from the export's notifications: the progress screen,
 * the cancel path, the done notification and My Creations. Each runs a real export on the
 * service's worker thread. Notifications come from StartApp's recording shadow, which is cleared
 * before every test. Progress is synced by polling the service's mProcessedTime. Idling the main
 * looper lets the progress screen's delayed refresh run.
 */
package com.fenrevel.replacesonginvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenrevel.replacesonginvideo.mycreations.ActivityMyCreations;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The screens that the export's notifications open. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** The phone's media index, which Robolectric lacks: it holds no rows yet. */
    public static class MediaIndex extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void forgetNotifications() {
        // The list is static and shared by all tests, so clearing it keeps lastNotification to
        // this test's posts.
        StartApp.RecordingNotificationManager.posted.clear();
    }

    /** Starts the app with a made clip and a song, or none; the export runs on the service's worker thread. */
    private ServiceController<ServiceVideoProcessing> startExport(double seconds, String song) throws Exception {
        // The clip has no sound; song may be null, which puts a null audioUri extra.
        String video = Media.clip(folder.getRoot(), 160, 120, seconds, 0);
        Robolectric.buildActivity(ActivityMainLauncher.class, new Intent(app, ActivityMainLauncher.class)
                .putExtra("videoUri", video).putExtra("audioUri", song)).setup();
        // The returned controller's service is already created and sent its start command.
        return StartApp.startRequestedService();
    }

    /** Waits until the export has recorded the given time of the clip, in microseconds. */
    private static void awaitRecorded(ServiceController<ServiceVideoProcessing> service, long time) throws InterruptedException {
        // A 60 s limit makes a stalled export fail with a message instead of hanging.
        long deadline = System.currentTimeMillis() + 60_000;
        // mProcessedTime is written by the worker and polled here every 20 ms.
        while (service.get().mProcessedTime < time) {
            assertTrue("the export did not get that far", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static Notification lastNotification() {
        List<Notification> posted = StartApp.RecordingNotificationManager.posted;
        // This throws if nothing was posted.
        return posted.get(posted.size() - 1);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void exportingNotificationOpensProgressWhichShowsTheRisingValue() throws Exception {
        ServiceController<ServiceVideoProcessing> service = startExport(3, null);
        // This is the notification the service passed to startForeground.
        Notification exporting = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Exporting Video...", text(exporting));
        Intent opened = shadowOf(exporting.contentIntent).getSavedIntent();
        assertEquals(ActivityProgressShow.class.getName(), opened.getComponent().getClassName());

        // The screen is built with the notification's own intent, as a tap would open it.
        ActivityProgressShow screen = Robolectric.buildActivity(ActivityProgressShow.class, opened).setup().get();
        // A third of the clip is recorded: the progress has passed 30.
        awaitRecorded(service, 1_000_000);
        // Advancing the main looper's clock by 500 ms lets the refresh post queued at REFRESH_MS
        // run and read the new value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        int shown = ((ProgressBar) screen.findViewById(R.id.progress_bar)).getProgress();
        // 1 s of a 3 s clip is a third recorded, so at least 30, and below 100 while the export
        // still runs.
        assertTrue(shown >= 30 && shown < 100);
        // The label must show the bar's value in the progress_percent format.
        assertEquals(shown + "%", ((TextView) screen.findViewById(R.id.progress_text)).getText().toString());
        StartApp.awaitEnd(service);
    }

    @Test
    public void cancelStopsTheExportAndDeletesItsFile() throws Exception {
        // Registering MediaIndex gives media index calls during this test a provider that answers
        // with nothing.
        Robolectric.setupContentProvider(MediaIndex.class, MediaStore.AUTHORITY);
        // A 5 s clip with a 1 s song keeps the export running long enough to cancel it midway.
        ServiceController<ServiceVideoProcessing> service = startExport(5, Media.song(folder.getRoot(), 0, 1));
        ActivityProgressShow screen = Robolectric.buildActivity(ActivityProgressShow.class).setup().get();
        awaitRecorded(service, 500_000);

        // The click sets AppFlags.isVideoDeleteConversionProgress and closes the screen; the
        // service sees the flag on its worker thread.
        screen.findViewById(R.id.cancel).performClick();
        StartApp.awaitEnd(service);

        assertTrue(AppFlags.progressVal < 100);
        // The file named by strname must no longer exist.
        assertFalse(new File(AppFlags.strname).exists());
        assertEquals("Exporting video Cancel", text(lastNotification()));
    }

    @Test
    public void cancelWhileTheFirstFrameIsSoughtStillEnds() throws Exception {
        String video = Media.clip(folder.getRoot(), 1920, 1080, 2, 0);
        // min 1100 ms on a full HD clip makes the grabber seek before the first frame arrives.
        Robolectric.buildActivity(ActivityMainLauncher.class, new Intent(app, ActivityMainLauncher.class)
                .putExtra("videoUri", video).putExtra("min", 1100L)).setup();
        ServiceController<ServiceVideoProcessing> service = StartApp.startRequestedService();
        // This busy-waits in 1 ms steps until the service has set grabberThread.
        while (service.get().grabberThread == null) {
            Thread.sleep(1);
        }
        // The encoding loop now waits for its first frame, which the seek to min delays.
        Thread.sleep(50);
        // The flag is set directly, without the progress screen.
        AppFlags.isVideoDeleteConversionProgress = true;

        StartApp.awaitEnd(service);
        assertEquals("Exporting video Cancel", text(lastNotification()));
    }

    @Test
    public void doneNotificationOpensMyCreationsWhichListsTheExport() throws Exception {
        StartApp.awaitEnd(startExport(0.5, null));
        File export = new File(AppFlags.strname);
        // The export's path must have been handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(export.getPath()));
        Notification done = lastNotification();
        assertEquals("Export Successful", text(done));
        // The last intent is the activity that opens on top; any earlier ones form the back stack
        // beneath it.
        Intent[] opened = shadowOf(done.contentIntent).getSavedIntents();
        assertEquals(ActivityMyCreations.class.getName(), opened[opened.length - 1].getComponent().getClassName());

        ActivityMyCreations screen = Robolectric.buildActivity(ActivityMyCreations.class, opened[opened.length - 1]).setup().get();

        ListView list = screen.findViewById(R.id.creations);
        // This export is the only file in the folder, so the list holds exactly its name.
        assertEquals(1, list.getCount());
        assertEquals(export.getName(), list.getItemAtPosition(0));
        assertEquals(View.GONE, screen.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void myCreationsWithoutExportsSaysThereAreNone() {
        // With no export made, the output folder yields no names.
        ActivityMyCreations screen = Robolectric.buildActivity(ActivityMyCreations.class).setup().get();

        assertEquals(0, ((ListView) screen.findViewById(R.id.creations)).getCount());
        // setEmptyView makes the empty view visible when the adapter has no items.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty).getVisibility());
    }
}
