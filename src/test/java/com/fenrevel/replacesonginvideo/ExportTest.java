/*
 * Robolectric tests that launch the app with intent extras and run the requested service to its
 * end through StartApp. The file named by AppFlags.strname is then read back with Media.Export to
 * check its size, channels, length, sound and turn. Each test makes its clips and songs in a fresh
 * temporary folder.
 */
package com.fenrevel.replacesonginvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** The export: the launcher starts it, and it is read back from its file. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the app as Android would, with the export's extras, and reads back what it wrote. */
    private Media.Export export(Intent extras) throws Exception {
        // setup runs onCreate, so the launcher reads the video and asks for the service;
        // startRequestedService then starts it, and awaitEnd blocks until it stops itself. The
        // result is read from the static AppFlags.strname, so it describes the latest export.
        Robolectric.buildActivity(ActivityMainLauncher.class, extras.setClass(app, ActivityMainLauncher.class)).setup();
        StartApp.awaitEnd(StartApp.startRequestedService());
        return new Media.Export(AppFlags.strname);
    }

    @Test
    public void launcherStartsTheExportAtTheVideosRateAndLength() throws Exception {
        String video = Media.clip(folder.getRoot(), 160, 120, 1.5, 0);
        Robolectric.buildActivity(ActivityMainLauncher.class, new Intent(app, ActivityMainLauncher.class).putExtra("videoUri", video)).setup();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceVideoProcessing.class.getName(), started.getComponent().getClassName());
        assertEquals(video, started.getStringExtra("videoUri"));
        // A 1.5 s clip has a length of 1,500,000 µs, and dividing by 1000 gives 1500 ms; the
        // tolerance of 100 allows for container rounding.
        assertEquals(1500, started.getLongExtra("max", 0), 100);
        // The clip was recorded at Media.FPS, 10, so frameValue must have come from the video
        // rather than its default.
        assertEquals(Media.FPS, AppFlags.frameValue, 0.01);
        assertEquals(ActivityProgressShow.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherWithoutVideoSaysSoAndStartsNothing() {
        // Without extras getStringExtra returns null, so readVideo returns false before anything
        // is started.
        Robolectric.buildActivity(ActivityMainLauncher.class).setup();

        assertEquals(app.getString(R.string.no_video), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void exportWithSongIsScaledTrimmedAndLoopsTheSongFromItsPosition() throws Exception {
        String video = Media.clip(folder.getRoot(), 1920, 1080, 2, 2);
        // Only the loud part after musicPosition may be heard, repeated over the whole clip.
        String song = Media.song(folder.getRoot(), 1, 0.4);

        Media.Export export = export(new Intent().putExtra("videoUri", video).putExtra("audioUri", song)
                .putExtra("musicPosition", 1000).putExtra("min", 500L).putExtra("max", 1500L));

        // The short side 1080 is brought to 720, a factor of 2/3, and 1920 × 2/3 gives 1280, so
        // the aspect ratio is kept.
        assertEquals(1280, export.width);
        assertEquals(720, export.height);
        // The song is mono, so one channel means the clip's stereo tone was replaced, not mixed
        // in.
        assertEquals(1, export.channels);
        assertEquals(1.0, export.seconds, 0.25);
        // The song is 1 s silent then 0.4 s loud; position 1000 ms skips the silence, and the 0.4
        // s part repeated fills the 1 s cut from 500 to 1500 ms.
        assertEquals(1.0, export.loudSeconds, 0.2);
        assertTrue(export.quietSeconds < 0.1);
    }

    @Test
    public void songPositionPastItsEndGivesSilence() throws Exception {
        String video = Media.clip(folder.getRoot(), 160, 120, 1, 0);

        // This song is only 0.5 s long, so position 1000 ms lies past its end.
        Media.Export export = export(new Intent().putExtra("videoUri", video)
                .putExtra("audioUri", Media.song(folder.getRoot(), 0, 0.5)).putExtra("musicPosition", 1000));

        assertEquals(0, export.loudSeconds, 0);
    }

    @Test
    public void exportKeepsTheVideosOwnSound() throws Exception {
        String video = Media.clip(folder.getRoot(), 160, 120, 1, 2);

        // isOrignalSound keeps the clip's own stereo tone, so both its channels and its loudness
        // must survive.
        Media.Export export = export(new Intent().putExtra("videoUri", video).putExtra("isOrignalSound", true));

        assertEquals(2, export.channels);
        assertEquals(1.0, export.loudSeconds, 0.2);
    }

    @Test
    public void exportWithNeitherIsSilent() throws Exception {
        String video = Media.clip(folder.getRoot(), 160, 120, 1, 2);

        // There is neither an audioUri nor isOrignalSound, so the clip's loud stereo tone must not
        // be heard.
        Media.Export export = export(new Intent().putExtra("videoUri", video));

        assertEquals(1.0, export.seconds, 0.25);
        assertEquals(0, export.loudSeconds, 0);
    }

    @Test
    public void portraitShortSideIsCappedAt720AndSmallSidesStay() throws Exception {
        // For 1080x1920 the short side is the width, capped at 720, and 1920 × 720 / 1080 gives
        // 1280. For 640x360 the short side is already under 720, so the size stays.
        Media.Export portrait = export(new Intent().putExtra("videoUri", Media.clip(folder.getRoot(), 1080, 1920, 0.5, 0)));
        Media.Export small = export(new Intent().putExtra("videoUri", Media.clip(folder.getRoot(), 640, 360, 0.5, 0)));

        assertEquals(720, portrait.width);
        assertEquals(1280, portrait.height);
        assertEquals(640, small.width);
        assertEquals(360, small.height);
        assertEquals("left", small.brightSide);
    }

    @Test
    public void rotationTagTurnsClockwiseAnd90And270SwapWidthAndHeight() throws Exception {
        String video = Media.clip(folder.getRoot(), 160, 120, 0.5, 0);
        // Each row gives the rotation tag, the side the clip's bright left half must end on, and
        // the resulting size. At 90 the left half ends on top, at 180 on the right, and at 270 on
        // the bottom.
        String[][] turns = {{"90", "top", "120x160"}, {"180", "right", "160x120"}, {"270", "bottom", "120x160"}};
        for (String[] turn : turns) {
            // The same clip file is reused, and its rotation tag is replaced on each pass.
            ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, turn[0]);

            Media.Export export = export(new Intent().putExtra("videoUri", video));

            // The first argument is the failure message, so a failure names the angle.
            assertEquals(turn[0], turn[1], export.brightSide);
            assertEquals(turn[0], turn[2], export.width + "x" + export.height);
        }
    }

    @Test
    public void inputWithoutPictureStillEnds() throws Exception {
        // A picture-less WAV is passed as the video; the test only checks that the service stops,
        // because awaitEnd throws after its deadline.
        String sound = Media.song(folder.getRoot(), 0, 1);
        Robolectric.buildActivity(ActivityMainLauncher.class, new Intent(app, ActivityMainLauncher.class).putExtra("videoUri", sound)).setup();

        StartApp.awaitEnd(StartApp.startRequestedService());
    }

    @Test
    public void maxPastTheVideosEndStopsAtItsEnd() throws Exception {
        String video = Media.clip(folder.getRoot(), 160, 120, 1, 0);

        // max is 5000 ms on a 1 s clip, so the export must end with the clip.
        Media.Export export = export(new Intent().putExtra("videoUri", video).putExtra("max", 5000L));

        assertEquals(1.0, export.seconds, 0.25);
    }
}
