package com.fenrevel.replacesonginvideo;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FrameGrabber;

/**
 * The launcher. Started with the export's extras (videoUri, audioUri, musicPosition,
 * isOrignalSound, min, max), it starts ServiceVideoProcessing and opens the progress screen.
 */
public class ActivityMainLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, ServiceVideoProcessing.class).putExtras(getIntent());
        if (!readVideo(getIntent().getStringExtra("videoUri"), intent)) {
            Toast.makeText(this, R.string.no_video, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
        startActivity(new Intent(this, ActivityProgressShow.class));
        finish();
    }

    /**
     * The service records at AppFlags.frameValue and trims up to max, so both are taken from the
     * video itself. Returns false when there is no video to read.
     */
    private boolean readVideo(String videoUri, Intent intent) {
        if (videoUri == null) {
            return false;
        }
        try {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(videoUri);
            grabber.start();
            AppFlags.frameValue = grabber.getFrameRate();
            if (!intent.hasExtra("max")) {
                intent.putExtra("max", grabber.getLengthInTime() / 1000);
            }
            grabber.stop();
            grabber.release();
            return true;
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
