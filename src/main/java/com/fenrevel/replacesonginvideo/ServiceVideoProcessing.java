/*
 * Exports a trimmed copy of a video as an MP4 from a foreground IntentService, optionally
 * recording the video's own sound and a replacement song into the same file. onHandleIntent reads
 * the first picture to get the source size and picks a target size. A non-square picture whose
 * shorter side is 720 or more is scaled so that side becomes 720. After preparing the recorder, it
 * starts VideoFrameGrabber on its own thread, which rotates and scales frames and pushes them into
 * a 12-slot VideoFrameBuffer that the service thread drains into the recorder. After the pictures,
 * the original audio of the trimmed range and then the song, repeated until it covers the video
 * length, are appended. Progress, cancel and status travel through static AppFlags fields that
 * both threads read and write, and releaseResource finishes the recorder and resets them.
 */
package com.fenrevel.replacesonginvideo;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.fenrevel.replacesonginvideo.mycreations.ActivityMyCreations;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;

import org.bytedeco.opencv.opencv_core.IplImage;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.FFmpegLogCallback;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.FrameGrabber;
import org.bytedeco.javacv.FrameRecorder;
import org.bytedeco.javacv.OpenCVFrameConverter;

import static org.bytedeco.opencv.global.opencv_core.cvFlip;
import static org.bytedeco.opencv.global.opencv_core.cvTranspose;
import static org.bytedeco.opencv.global.opencv_imgproc.cvResize;

public class ServiceVideoProcessing extends IntentService {

    /**
     * Runs VideoFrameGrabber, the producer side of mVideoFrameBuffer; the service thread is the
     * consumer.
     */
    Thread grabberThread;
    /**
     * Paths from the "videoUri" and "audioUri" extras; a null inputAudioFile skips the song stage
     * and makes the recorder take its channel count from the video.
     */
    String inputVideoFile, inputAudioFile;
    String outputVideoFile;
    /**
     * musicPosition is in milliseconds and is multiplied by 1000 before it is compared with
     * grabber timestamps; orientation holds the rotation metadata; old* are the source picture
     * size and new* the target size.
     */
    int musicPosition = 0, orientation, oldH = 0, oldW = 0, newH = 0, newW = 0;
    File dir;
    public FFmpegFrameGrabber mVideoGrabber;
    public FFmpegFrameGrabber mSoundGrabber;
    VideoFrameBuffer mVideoFrameBuffer;
    public FFmpegFrameRecorder mVideoRecorder;
    /**
     * Acquired at the start of onHandleIntent and released only in releaseResource.
     */
    PowerManager.WakeLock wakeLock;
    String orignalaudioFile;
    // min: trim start, max: trim end
    long min, max;
    /**
     * When true, the video's own audio for the trimmed range is recorded right after the pictures.
     */
    boolean isOrignalSound = false;
    /**
     * progress is the current percentage, prevProgress is the highest value published to
     * AppFlags.progressVal, and progressTemp counts passes of the video loop.
     */
    int progressTemp = 0, progress, prevProgress = 0;
    /**
     * Recorder picture size after scaling, taken from the first picture; it stays 0 when the input
     * has no picture.
     */
    int mVideoFrameWidth, mVideoFrameHeight;
    /**
     * Timestamp of the last recorded frame in microseconds since the trim start, the numerator of
     * the progress percentage.
     */
    public long mProcessedTime = 0;
    /**
     * Both fields start at 0 and receive max - min, so totalVideoTime is the trimmed length in
     * microseconds.
     */
    long totalVideoTime = 0, totalTime = 0;

    /**
     * Names the IntentService worker thread and clears AppFlags.vidProcess, which the audio loops
     * later set to 1.
     */
    public ServiceVideoProcessing() {
        super("ServiceVideoProcessing");
        AppFlags.vidProcess = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            Intent notificationIntent = new Intent(this, ActivityProgressShow.class);

            PendingIntent pendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                    : PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification notification = new Notification.Builder(this)
                    .setContentIntent(pendingIntent).setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle("Audio/Video Mix, Video Cutter")
                    .setContentText("Exporting Video...").getNotification();

            // The same ID as in startMyOwnForeground, so onHandleIntent can cancel the exporting
            // notification by this ID when it finishes.
            startForeground(4531, notification);

        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A screen-dim wake lock keeps the device awake through a long export; it is acquired only
        // if not already held.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "app:AudVidChanger");
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }

        // isVideoConversionProgress marks a running export. isVideoDeleteConversionProgress is the
        // cancel flag: it is cleared here and then polled by the video, grabber-thread,
        // original-audio and song loops.
        AppFlags.isVideoConversionProgress = true;
        AppFlags.isVideoDeleteConversionProgress = false;

        inputVideoFile = intent.getStringExtra("videoUri");
        inputAudioFile = intent.getStringExtra("audioUri");
        musicPosition = intent.getIntExtra("musicPosition", 0);
        isOrignalSound = intent.getBooleanExtra("isOrignalSound", false);

        OpenCVFrameConverter.ToIplImage mIPLconverter = new OpenCVFrameConverter.ToIplImage();
        AppFlags.strVidPath = inputVideoFile;

        // min and max arrive in milliseconds and are scaled to microseconds, the unit of grabber
        // timestamps; for example 2,500 becomes 2,500,000. A missing max stays 0, so the video
        // loop below does not run.
        min = intent.getLongExtra("min", 0);
        max = intent.getLongExtra("max", 0);
        min = min * 1000;
        max = max * 1000;
        try {

            // This throwaway grabber only measures the source picture size and is stopped before
            // the recorder and frame grabber open the file again.
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(inputVideoFile);
            grabber.start();

            int countEmpty = 0;
            // Audio packets convert to a null image, so grabbing continues until the first real
            // picture supplies the source size. The end of the stream or a failed grab counts as
            // one empty attempt, and more than ten of them give up.
            do {
                Frame frame = grabber.grab();
                IplImage tempImage = mIPLconverter.convert(frame);

                while (tempImage == null && frame != null) {
                    try {
                        tempImage = mIPLconverter.convert(frame = grabber.grab());
                    } catch (FFmpegFrameGrabber.Exception e) {
                        frame = null;
                    }
                }
                if (tempImage != null) {
                    oldH = tempImage.height();
                    oldW = tempImage.width();
                    break;
                }
                countEmpty++;
            } while (countEmpty <= 10);
            try {
                grabber.stop();
                grabber.release();
            } catch (FFmpegFrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        } catch (FFmpegFrameGrabber.Exception e) {
            e.printStackTrace();
        }
        System.gc();

        // Example: a 1080-wide, 1920-high portrait source gives newH = 1920 * 720 / 1080 = 1280
        // and newW = 720. A 640 x 480 source, whose shorter side is under 720, keeps its size, as
        // does a square one. The integer division truncates.
        newH = oldH;
        newW = oldW;
        if (oldH > oldW && oldW >= 720) {
            newH = (oldH * 720) / oldW;
            newW = 720;
        } else if (oldW > oldH && oldH >= 720) {
            newW = (oldW * 720) / oldH;
            newH = 720;
        }

        // The song grabber must be open before prepareRecorder, which reads its channel count when
        // a song is given.
        if (inputAudioFile != null)
            prepareSoundGrabber();
        prepareRecorder();

        // total time after trimming
        totalVideoTime = totalTime += (max - min);

        // A missing or unparsable rotation value throws inside the try and leaves orientation as
        // prepareRecorder set it.
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(inputVideoFile);
            orientation = Short.parseShort(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            metaRetriever.release();
        } catch (Exception e) {

        }

        // frames are grabbed on a separate thread and handed over through the buffer
        mVideoFrameBuffer = new VideoFrameBuffer();
        // The 30 ms sleep gives the grabber thread a head start, but the consumer relies on the
        // blocking take, not on this delay.
        grabberThread = new Thread(new VideoFrameGrabber(mVideoFrameBuffer));
        grabberThread.start();
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {

        }


        // emptyInc counts consecutive empty entries. currentTime starts at min, so the loop runs
        // only when max is greater than min.
        int emptyInc = 0;
        IplImageWithInfo currentframe = null;
        long currentTime = min;

        while (currentTime < max && !AppFlags.isVideoDeleteConversionProgress) {

            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {

            }
            try {
                // take blocks until the grabber thread supplies an entry, so the consumer runs no
                // further ahead than the producer. The grabber thread's last entry carries max, so
                // the wait also ends when it stops early.
                currentframe = mVideoFrameBuffer.get();
                // The frame is converted back to a Frame for the recorder. Its image is then
                // released, because the grabber thread creates a new image for each entry.
                if (currentframe.iplImage != null) {
                    emptyInc = 0;
                    currentTime = currentframe.grabberTime;
                    mVideoRecorder.record(mIPLconverter.convert(currentframe.iplImage));
                    currentframe.iplImage.release();
                    mProcessedTime = currentframe.timeStamp;
                } else {
                    // Ten consecutive empty entries end the loop; the grabber thread likewise
                    // stops after its tenth empty grab in a row.
                    emptyInc++;
                    if (emptyInc >= 10) {
                        //grabber.grab returned null for max 10 times then abort
                        break;
                    }
                    currentTime = currentframe.grabberTime;
                }
                // mProcessedTime is the time relative to the trim start. For example, 3,000,000
                // out of 10,000,000 gives 30.0.
                double d = mProcessedTime * 100.0 / totalVideoTime;
                // Rounds to one decimal through text. For example, 30.46 formats to "30.5". If the
                // default locale writes a decimal comma, parseDouble throws and the catch
                // truncates to an int instead. Either way progress below keeps only the integer
                // part.
                double val = 0;
                try {
                    String s = String.format("%.1f", d);
                    val = Double.parseDouble(s);
                } catch (Exception e) {
                    val = (int) d;
                }
                AppFlags.vidProcess = 0;

                progress = (int) val;

                // The published value never goes down; a lower reading is ignored.
                if (prevProgress <= progress) {
                    AppFlags.progressVal = progress;
                    prevProgress = progress;
                }

                // Every 50 passes, while both values are under 8, prevProgress rises by one. That
                // raised value becomes the floor a later reading must reach before it is
                // published.
                progressTemp++;
                if (progressTemp == 50) {
                    if (prevProgress < 8 && progress < 8) {
                        prevProgress++;
                        progress = prevProgress;
                    }
                    progressTemp = 0;
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                System.gc();
            } catch (FrameRecorder.Exception e) {
                // A recorder error drops this frame, releases its image and continues with the
                // next entry.
                if (currentframe.iplImage != null)
                    currentframe.iplImage.release();
                e.printStackTrace();
                System.gc();
            } finally {
                // 0 % 10 is also 0, so a collection is requested on every pass until progress
                // reaches 1.
                if (progress % 10 == 0) {
                    System.gc();
                }
            }
        }

        System.gc();

        // to process and add orignal sound
        try {

            // A separate grabber reads the video's own audio, seeks to the trim start and appends
            // its audio frames after the pictures.
            if (isOrignalSound && !AppFlags.isVideoDeleteConversionProgress) {

                FFmpegFrameGrabber mOrignalAudioGrabber = new FFmpegFrameGrabber(inputVideoFile);
                try {
                    mOrignalAudioGrabber.start();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                }
                if (min > 0) {
                    try {
                        mOrignalAudioGrabber.setTimestamp(min);
                    } catch (FFmpegFrameGrabber.Exception e) {

                    }
                }

                Frame tempSampledFrame;

                // The end is the grabber's position after the seek plus the recorder's current
                // timestamp. For example, a 2,000,000 start with 8,000,000 already recorded gives
                // 10,000,000. The file length bounds it as well.
                long endOfAudio = mOrignalAudioGrabber.getTimestamp() + mVideoRecorder.getTimestamp();
                long lengthInTime = mOrignalAudioGrabber.getLengthInTime();
                while (mOrignalAudioGrabber.getTimestamp() <= endOfAudio && mOrignalAudioGrabber.getTimestamp() < lengthInTime && !AppFlags.isVideoDeleteConversionProgress) {
                    try {
                        tempSampledFrame = mOrignalAudioGrabber.grabFrame();
                        // Only frames without a picture are recorded, so the video track is not
                        // written twice. Any exception, including a null frame, ends the loop.
                        if (tempSampledFrame.image == null) {
                            mVideoRecorder.record(tempSampledFrame);
                            AppFlags.vidProcess = 1;

                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                try {
                    mOrignalAudioGrabber.stop();
                    mOrignalAudioGrabber.release();
                } catch (FFmpegFrameGrabber.Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {

        }


        // Each do-while pass reopens the song, skips to musicPosition and records until the song
        // time added across passes reaches the target. Example: a 10,000,000 target and a
        // 4,000,000 song starting at 0 add about 4,000,000 on each of the first two passes. The
        // third pass stops near 2,000,000 into the song.
        if (inputAudioFile != null) {

            boolean isFirstPass = true;
            long startOfSampledAudio = 0, endOfSampledAudio = 0, lengthOfSampledAudio = 0, durationAdded = 0;
            try {
                do {

                    if (inputAudioFile != null) {
                        try {
                            // Reopening the grabber is how each pass rewinds the song to its
                            // start; the first pass also replaces the grabber opened before
                            // prepareRecorder.
                            if (mSoundGrabber != null) {
                                mSoundGrabber.stop();
                                mSoundGrabber.release();
                                mSoundGrabber = null;
                                System.gc();
                            }
                        } catch (FFmpegFrameGrabber.Exception e) {
                        }

                        prepareSoundGrabber();
                    }

                    // Frames are grabbed and discarded until the grabber passes musicPosition,
                    // converted to microseconds, and startOfSampledAudio records where it landed.
                    // Ten null frames in a row end the skip early.
                    if (musicPosition > 0) {
                        // start position of sound grabbed from sample audio
                        long incCounter = 0;
                        long tempFramePosition = 0;
                        while (musicPosition * 1000 > tempFramePosition) {
                            Frame tempFrame = mSoundGrabber.grabFrame();
                            tempFramePosition = mSoundGrabber.getTimestamp();
                            startOfSampledAudio = tempFramePosition;
                            if (tempFrame != null) {
                                incCounter = 0;
                            } else {
                                incCounter++;
                                if (incCounter <= 10) {

                                    continue;
                                }
                                break;
                            }
                        }
                    }

                    // The song length and the target are read only once. Later passes then compare
                    // against a fixed target rather than the recorder's timestamp, which grows as
                    // the song is recorded.
                    if (isFirstPass) {
                        // length of sampled audio
                        lengthOfSampledAudio = mSoundGrabber.getLengthInTime();
                        // length of trimmed video
                        endOfSampledAudio = mVideoRecorder.getTimestamp();
                        isFirstPass = false;
                    }

                    Frame tempSampledFrame;

                    // Grabber and recorder errors end the pass at once; any other exception counts
                    // in incEror, and the third one ends the pass. A null frame throws
                    // NullPointerException on the next line and is counted here.
                    int incEror = 0;
                    // A pass ends when this pass's play time plus earlier passes would exceed the
                    // target, when the song ends, or when the export is cancelled. A grabber or
                    // recorder error releases everything and ends the pass. The release clears
                    // isVideoConversionProgress, so it also ends the repeats.
                    while (durationAdded + mSoundGrabber.getTimestamp() - startOfSampledAudio <= endOfSampledAudio && mSoundGrabber.getTimestamp() < lengthOfSampledAudio && !AppFlags.isVideoDeleteConversionProgress) {
                        try {
                            tempSampledFrame = mSoundGrabber.grabFrame();
                            if (tempSampledFrame.image == null) {
                                mVideoRecorder.record(tempSampledFrame);
                                AppFlags.vidProcess = 1;

                            }
                        } catch (FFmpegFrameRecorder.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (FFmpegFrameGrabber.Exception e) {
                            e.printStackTrace();
                            releaseResource();
                            break;
                        } catch (Exception e) {
                            incEror++;
                            if (incEror > 2) {
                                break;
                            }
                        }
                    }

                    // The seek offset is subtracted so that a skipped lead-in is not counted as
                    // added duration. A pass that adds nothing, as after a cancel or when
                    // musicPosition is at or past the song's end, would add nothing on every
                    // repeat, so it ends them.
                    durationAdded += mSoundGrabber.getTimestamp() - startOfSampledAudio;
                } while (durationAdded <= endOfSampledAudio && mSoundGrabber.getTimestamp() > startOfSampledAudio && AppFlags.isVideoConversionProgress);
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // On cancel, the partly written output, whose path prepareRecorder stored in
            // AppFlags.strname, is removed from MediaStore and from disk.
            if (AppFlags.isVideoDeleteConversionProgress) {
                deleteFileFromSDCard(AppFlags.strname);
            }

        } catch (Exception ex) {

        }
        // After a cancel the grabber thread may have left entries in the buffer; draining releases
        // their images.
        if (AppFlags.isVideoDeleteConversionProgress)
            mVideoFrameBuffer.releaseQueue();

        // Cleared here as well as in the scan callback, so the running mark drops even if the scan
        // never reports back.
        AppFlags.isVideoConversionProgress = false;

        try {
            scanMediaCard();

        } catch (Exception e) {
        }


        String appName = getString(R.string.app_name);
        // The cancel flag is still readable here because releaseResource, which clears it, runs
        // only after the notification is posted.
        String strProcessDone = AppFlags.isVideoDeleteConversionProgress ? "Exporting video Cancel" : "Export Successful";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_channel_01")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Audio/Video Mix, Video Cutter")
                .setContentText(strProcessDone);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs its channel to exist before notify. This one
            // uses the same channel ID as the foreground notification.
            NotificationChannel channel = new NotificationChannel("my_channel_01", appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // A zero maximum with a determinate bar removes any progress bar from the result
        // notification.
        builder.setProgress(0, 0, false);
        builder.setAutoCancel(true);

        Intent resultIntent = new Intent(this, ActivityMyCreations.class);

        // Tapping opens ActivityMyCreations with the parent stack declared for
        // ActivityMainLauncher behind it, so Back returns into the app.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ActivityMainLauncher.class);
        stackBuilder.addNextIntent(resultIntent);

        PendingIntent resultPendingIntent =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? stackBuilder.getPendingIntent(0, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                        : stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(resultPendingIntent);

        // The exporting notification (4531) is removed; the result keeps its own ID so it stays.
        notificationManager.notify(4532, builder.build());
        notificationManager.cancel(4531);
        // releaseResource stops the recorder and so completes the file. The scan after it lets the
        // media scanner index the finished output rather than a partial one.
        releaseResource();

        try {
            scanMediaCard();

        } catch (Exception e) {
        }

    }

    /**
     * Chooses the output folder: the public Movies directory above Android Q, else the external
     * storage root. The name carries the current time in milliseconds so exports do not overwrite
     * each other. It then sizes and starts the recorder from the first picture, scaled the same
     * way as the streamed frames.
     */
    private void prepareRecorder() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getAbsolutePath() + "/CE_VidMusicChanger");
        } else {
            dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CE_VidMusicChanger");
        }

        if (!dir.exists())
            dir.mkdirs();

        outputVideoFile = dir.getAbsolutePath() + "/MyVideo_" + System.currentTimeMillis() + ".mp4";
        AppFlags.strname = outputVideoFile;

        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(inputVideoFile);
            orientation = Short.parseShort(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            metaRetriever.release();
        } catch (Exception e) {

        }

        FFmpegFrameGrabber mAudioGrabber = null;
        IplImage tempImage = null;
        try {
            OpenCVFrameConverter.ToIplImage mIPLconverter = new OpenCVFrameConverter.ToIplImage();
            mAudioGrabber = new FFmpegFrameGrabber(inputVideoFile);
            mAudioGrabber.start();

            Frame frame = mAudioGrabber.grab();
            tempImage = mIPLconverter.convert(frame);
            while (tempImage == null && frame != null)
                tempImage = mIPLconverter.convert(frame = mAudioGrabber.grab());

            // The probe picture gets the same resize as the frames in VideoFrameGrabber, so the
            // recorder size matches what will be recorded.
            if (tempImage != null && !(oldH == newH && oldW == newW)) {
                IplImage scaledImage = IplImage.create(newW, newH,
                        tempImage.depth(), tempImage.nChannels());
                cvResize(tempImage, scaledImage);
                tempImage = scaledImage;
            }
            // An input without a picture leaves the size at 0, and the recorder then writes sound
            // only.
            mVideoFrameWidth = tempImage == null ? 0 : tempImage.width();
            mVideoFrameHeight = tempImage == null ? 0 : tempImage.height();

            // For rotations other than 0 and 180 the grabber thread transposes each picture once,
            // so width and height are swapped here. For 0 and 180 it transposes twice and the size
            // stays as read.
            if (orientation != 0 && orientation != 180) {
                if (inputAudioFile == null)
                    mVideoRecorder = new FFmpegFrameRecorder(outputVideoFile, mVideoFrameHeight, mVideoFrameWidth, mAudioGrabber.getAudioChannels());
                else
                    mVideoRecorder = new FFmpegFrameRecorder(outputVideoFile, mVideoFrameHeight, mVideoFrameWidth, mSoundGrabber.getAudioChannels());// for adding audio(song)
            } else {
                if (inputAudioFile == null)
                    mVideoRecorder = new FFmpegFrameRecorder(outputVideoFile, mVideoFrameWidth, mVideoFrameHeight, mAudioGrabber.getAudioChannels());
                else
                    mVideoRecorder = new FFmpegFrameRecorder(outputVideoFile, mVideoFrameWidth, mVideoFrameHeight, mSoundGrabber.getAudioChannels()); // for adding audio(song)
            }

            FFmpegLogCallback.set();

            // MPEG-4 Part 2 video at 3.5 Mbit/s in an MP4 container. The frame rate comes from
            // AppFlags.frameValue, which releaseResource resets to 24.
            mVideoRecorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);

            mVideoRecorder.setFormat("mp4");
            mVideoRecorder.setVideoBitrate(3500000);
            mVideoRecorder.setFrameRate((int) AppFlags.frameValue);

            mVideoRecorder.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();

        } catch (FrameRecorder.Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mAudioGrabber.stop();
                mAudioGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the grabber thread. If starting fails the exception is printed and mVideoGrabber is
     * left unstarted, so the first grab throws and the thread stops.
     */
    private void prepareImageGrabber() {
        try {
            mVideoGrabber = new FFmpegFrameGrabber(inputVideoFile);
            mVideoGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();

        }
    }


    /**
     * Releases the wake lock, the song grabber and then the recorder, whose stop completes the
     * output file. A grabber exception skips the remaining releases, but the flags below are reset
     * in every case.
     */
    private void releaseResource() {
        try {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (inputAudioFile != null && mSoundGrabber != null) {
                mSoundGrabber.stop();
                mSoundGrabber.release();
            }
            System.gc();
            try {
                if (mVideoRecorder != null) {
                    mVideoRecorder.stop();
                    mVideoRecorder.release();

                }

            } catch (FrameRecorder.Exception e) {
            }
        } catch (FrameGrabber.Exception e) {
        }
        AppFlags.isVideoConversionProgress = false;
        AppFlags.isVideoDeleteConversionProgress = false;
        AppFlags.frameValue = 24;
        AppFlags.vidProcess = 0;
    }

    /**
     * Asks the media scanner to index the output path, and clears the running flag when the scan
     * reports back.
     */
    private void scanMediaCard() {

        try {
            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{outputVideoFile},
                    null, new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            AppFlags.isVideoConversionProgress = false;
                        }
                    });
        } catch (Exception e) {

        }

    }

    /**
     * Opens the song file. On failure the exception is printed and mSoundGrabber keeps the
     * unstarted instance.
     */
    private void prepareSoundGrabber() {
        try {
            mSoundGrabber = new FFmpegFrameGrabber(inputAudioFile);
            mSoundGrabber.start();
        } catch (FrameGrabber.Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes the MediaStore row whose DATA column equals the path, deletes the file if it is
     * still there, and rescans the path on a new thread so the scanner drops any stale entry.
     */
    private void deleteFileFromSDCard(String filepath) {
        ContentResolver contentResolver = getContentResolver();
        contentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[]{filepath});
        File fileToDelete = new File(filepath);

        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }

        new Thread(new Runnable() {

            public void run() {
                MediaScannerConnection.scanFile(getApplicationContext(), new String[]{filepath}, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {


                    }
                });
            }
        }).start();

    }

    /**
     * Creates the notification channel with no importance so the ongoing notification stays quiet.
     * From Android 14 startForeground must be given the special-use service type.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "my_channel_01";
        String channelName = "Audio/Video Mix";

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        Intent intent = new Intent(this, ActivityProgressShow.class);
        PendingIntent contentPendingIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)
                : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setContentIntent(contentPendingIntent) // To return to Intent when clicked
                .setContentText("Exporting Video...")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Audio/Video Mix, Video Cutter")
                .setPriority(Notification.PRIORITY_MIN)

                .setCategory(Notification.CATEGORY_SERVICE)
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(4531, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(4531, notification);
        }
    }

    /**
     * The bounded queue is the hand-off between threads. put blocks when 12 entries are waiting,
     * so the grabber stays at most 12 frames ahead, and get blocks while it is empty.
     */
    private class VideoFrameBuffer {
        private static final int BUFFER_SIZE = 12;

        private ArrayBlockingQueue<IplImageWithInfo> queue = new ArrayBlockingQueue<IplImageWithInfo>(BUFFER_SIZE);

        public void put(IplImageWithInfo m) throws InterruptedException {
            queue.put(m);
        }

        public IplImageWithInfo get() throws InterruptedException {
            return queue.take();
        }

        /**
         * Takes only while entries remain, so draining never blocks, and it releases each non-null
         * image it removes.
         */
        public void releaseQueue() {
            while (queue.size() > 0) {
                try {
                    IplImageWithInfo mIplImageWithInfo = queue.take();
                    if (mIplImageWithInfo.iplImage != null)
                        mIplImageWithInfo.iplImage.release();

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The producer: it seeks to the trim start, grabs frames until the timestamp reaches max, and
     * rotates and scales each picture. It queues one entry per video frame or failed grab, then a
     * final empty entry that ends the consumer's loop.
     */
    private class VideoFrameGrabber implements Runnable {
        VideoFrameBuffer iplBuffer;

        public VideoFrameGrabber(VideoFrameBuffer m) {
            iplBuffer = m;
        }


        @Override
        public void run() {
            Frame tmp;
            IplImage tempImage = null;
            IplImage scaledImage = null;
            OpenCVFrameConverter.ToIplImage mIPLconverter = new OpenCVFrameConverter.ToIplImage();

            prepareImageGrabber();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            long pastTime = 0, currentTime = 0, emptyInc = 0;


            try {
                if (min > 0) {
                    mVideoGrabber.setTimestamp(min);
                }
            } catch (Exception e) {

            }
            pastTime = min;
            currentTime = min;

            // currentTime is the grabber's absolute timestamp, so the loop stops at the trim end
            // as well as on cancel.
            while (currentTime < max && !AppFlags.isVideoDeleteConversionProgress) {
                try {
                    tmp = null;
                    try {
                        // A failed grab is retried once. A second failure leaves the loop through
                        // the FrameGrabber catch; the service's end path then releases the recorder.
                        tmp = mVideoGrabber.grab();
                    } catch (FFmpegFrameGrabber.Exception e) {
                        tmp = mVideoGrabber.grab();
                    }

                    // A frame without audio channels is taken as a video frame. Audio frames
                    // produce no entry at all.
                    if (tmp != null && tmp.audioChannels < 1) {
                        tempImage = mIPLconverter.convert(tmp);

                        if (tempImage != null && !(oldH == newH && oldW == newW)) {
                            scaledImage = IplImage.create(newW, newH,
                                    tempImage.depth(), tempImage.nChannels());

                            cvResize(tempImage, scaledImage);
                            tempImage = scaledImage;
                        }

                        currentTime = mVideoGrabber.getTimestamp();
                        // frame time relative to the trim start
                        long relativeTime = currentTime - pastTime;

                        if (relativeTime < 0)
                            relativeTime = 0;
                        // A video frame that converts to no image still queues an empty entry, so
                        // the consumer's empty count moves in step with this one.
                        if (tempImage == null) {
                            emptyInc++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, currentTime));
                            if (emptyInc >= 10) {
                                break;
                            }
                        } else {
                            emptyInc = 0;
                            // Transposing and then flipping around the y axis (code 1) turns the
                            // picture 90 degrees clockwise; flipping around the x axis (code 0)
                            // turns it counterclockwise instead, which is used for 270.
                            IplImage transposedImage = IplImage.create(tempImage.height(), tempImage.width(), tempImage.depth(), tempImage.nChannels());
                            cvTranspose(tempImage, transposedImage);

                            if (orientation == 270) {
                                cvFlip(transposedImage, transposedImage, 0);
                            } else {
                                cvFlip(transposedImage, transposedImage, 1);
                            }

                            if (orientation != 0 && orientation != 180) {
                                iplBuffer.put(new IplImageWithInfo(transposedImage, relativeTime, currentTime));
                                // The transposed copy already holds the pixels, so the scaled
                                // image can be released once the entry is queued.
                                if (scaledImage != null)
                                    try {
                                        scaledImage.release();
                                    } catch (Exception e) {
                                    }

                            } else {

                                // A second transpose with flip turns the picture another 90
                                // degrees. Flip 0 undoes the first turn for 0, and flip 1
                                // completes a 180-degree turn for 180.
                                IplImage twiceTransposedImage = IplImage.create(transposedImage.height(), transposedImage.width(), transposedImage.depth(), transposedImage.nChannels());
                                cvTranspose(transposedImage, twiceTransposedImage);

                                if (orientation == 180) {
                                    cvFlip(twiceTransposedImage, twiceTransposedImage, 1);
                                } else {
                                    cvFlip(twiceTransposedImage, twiceTransposedImage, 0);
                                }

                                iplBuffer.put(new IplImageWithInfo(twiceTransposedImage, relativeTime, currentTime));
                                transposedImage.release();
                                if (scaledImage != null)
                                    try {
                                        scaledImage.release();
                                    } catch (Exception e) {
                                    }

                            }
                        }
                    } else {
                        // A null grab queues an empty entry at the last timestamp, and ten in a
                        // row end the loop.
                        if (tmp == null) {
                            emptyInc++;
                            iplBuffer.put(new IplImageWithInfo(null, 0, currentTime));
                            if (emptyInc >= 10) {
                                break;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (FrameGrabber.Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                // An empty entry at max ends the consumer's loop, which else would wait for an
                // entry that never comes after a grab error or a cancel.
                iplBuffer.put(new IplImageWithInfo(null, 0, max));
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Stopped only after the final entry is queued, so the consumer is not kept waiting on
            // the release.
            try {
                mVideoGrabber.stop();
                mVideoGrabber.release();
            } catch (FrameGrabber.Exception e) {
                e.printStackTrace();
            }
            System.gc();
        }

    }

    /**
     * timeStamp is microseconds since the trim start and grabberTime is the absolute grabber
     * timestamp. A null image marks an empty grab.
     */
    private class IplImageWithInfo {

        IplImage iplImage;
        long timeStamp, grabberTime;

        public IplImageWithInfo(IplImage iplImage, long timeStamp, long grabberTime) {
            this.iplImage = iplImage;
            this.timeStamp = timeStamp;
            this.grabberTime = grabberTime;
        }

    }

}
