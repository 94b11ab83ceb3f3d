/*
 * Mirrors the shared export progress into a bar and a percent label while the screen is in the
 * foreground, and lets the user cancel. The refresh runnable reposts itself on a main-looper
 * handler. It starts in onResume and is removed in onPause, so nothing polls while the screen is
 * hidden.
 */
package com.fenrevel.replacesonginvideo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the running export's progress, AppFlags.progressVal, and cancels the export.
 */
public class ActivityProgressShow extends Activity {

    private static final long REFRESH_MS = 500;

    /**
     * Bound to the main looper, so each refresh touches the views on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressBar progressBar;
    private TextView progressText;

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            progressBar.setProgress(AppFlags.progressVal);
            progressText.setText(getString(R.string.progress_percent, AppFlags.progressVal));
            // Reposting itself keeps the loop going every half second until onPause removes the
            // pending post.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_progress_show);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        // The service stops the export, deletes its partly written file and says so.
        findViewById(R.id.cancel).setOnClickListener(v -> {
            // Only the flag is set; the screen closes at once without waiting for the export to
            // stop.
            AppFlags.isVideoDeleteConversionProgress = true;
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Running it directly, not posting it, shows the current value at once and starts the
        // repost chain.
        refresh.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(refresh);
    }
}
