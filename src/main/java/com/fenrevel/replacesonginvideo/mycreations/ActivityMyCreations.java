/*
 * Lists the exported files by name, read once in onCreate from the app's output folder. The names
 * are sorted in descending string order and shown in a plain list. The list's empty view takes
 * over when the folder yields no names.
 */
package com.fenrevel.replacesonginvideo.mycreations;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenrevel.replacesonginvideo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the exported videos: the files in the folder that ServiceVideoProcessing writes to.
 */
public class ActivityMyCreations extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_creations);
        setTitle(R.string.my_creations);

        // The same folder as ServiceVideoProcessing.prepareRecorder.
        File dir;
        // Above Android 10 (Q) the folder sits under the public Movies directory; on Q and lower
        // it sits at the root of external storage.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VidMusicChanger");
        } else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidMusicChanger");
        }

        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable; the null check leaves
        // the list empty, so the empty view shows.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.getName());
            }
        }
        // Newest first: the names end in the time of the export.
        Collections.sort(names, Collections.reverseOrder());

        ListView list = findViewById(R.id.creations);
        list.setEmptyView(findViewById(R.id.empty));
        // The adapter holds bare names, not paths, and the list is built only here, so exports
        // made while the screen is open do not appear.
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
