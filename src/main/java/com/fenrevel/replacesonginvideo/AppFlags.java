package com.fenrevel.replacesonginvideo;

/**
 * The app's shared state: the export service writes it from its worker thread, and the screens
 * read and set it from the main thread.
 */
public class AppFlags {

    /** 0 while video frames are recorded, 1 once sound is being added. */
    public static volatile int vidProcess;
    /** The export's progress in percent. */
    public static volatile int progressVal;

    public static volatile boolean isVideoConversionProgress;
    /** Set to cancel the running export. */
    public static volatile boolean isVideoDeleteConversionProgress;

    /** The video being exported, and the export's output file. */
    public static volatile String strVidPath, strname;

    /** The frame rate that the export records at. */
    public static volatile double frameValue = 24;
}
