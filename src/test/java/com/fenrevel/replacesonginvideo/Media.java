/*
 * Writes small test media with JavaCV's FFmpeg recorder and measures exports with its grabber.
 * clip writes identical frames, bright on the left, with an optional tone. song writes mono PCM
 * WAV that is silent then loud. Export decodes every frame of a file: it keeps the size, the
 * length and the first picture's bright side, and it sorts audio durations into loud or quiet by
 * peak amplitude.
 */
package com.fenrevel.replacesonginvideo;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/** Makes the tests' small clips and songs with JavaCV, and reads exports back. */
class Media {

    /**
     * Each video frame gets RATE / FPS = 4410 samples per channel, which is 0.1 s of sound.
     */
    static final int RATE = 44100, FPS = 10;

    /** A clip of frames bright on their left, with a loud tone on the given number of channels (none: silent). */
    static String clip(File dir, int width, int height, double seconds, int channels) throws Exception {
        // The name depends only on the size, so a second clip of the same size in one folder
        // replaces the first.
        File file = new File(dir, "clip" + width + "x" + height + ".mp4");
        // With 0 channels the recorder writes no audio stream.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, width, height, channels);
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
        recorder.setFrameRate(FPS);
        recorder.setSampleRate(RATE);
        recorder.start();
        Frame frame = new Frame(width, height, Frame.DEPTH_UBYTE, 3);
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        // The left half is bright and the right half dark, so that a turn can be seen.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width * 3; x++) {
                // x counts bytes at 3 per pixel, so x < width × 3 / 2 is the left half of the
                // pixels; at width 160, bytes 0 to 239 are bright. Rows are addressed by
                // imageStride, which may exceed width × 3.
                pixels.put(y * frame.imageStride + x, (byte) (x < width * 3 / 2 ? 0xF0 : 0x10));
            }
        }
        // seconds × FPS frames are written, for example 15 for 1.5 s or 5 for 0.5 s.
        for (int i = 0; i < seconds * FPS; i++) {
            recorder.record(frame);
            if (channels > 0) {
                // One frame's worth of samples follows each frame, so sound and picture lengths
                // match.
                recorder.recordSamples(RATE, channels, tone(RATE / FPS, channels, true));
            }
        }
        recorder.stop();
        recorder.release();
        return file.getPath();
    }

    /** A song that is silent for its first part and loud for its second. */
    static String song(File dir, double silentSeconds, double loudSeconds) throws Exception {
        // The name is always song.wav, so a second song in the same folder replaces the first.
        File file = new File(dir, "song.wav");
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 1);
        recorder.setAudioCodec(avcodec.AV_CODEC_ID_PCM_S16LE);
        recorder.setSampleRate(RATE);
        recorder.start();
        // With silentSeconds 0 this buffer is empty and only the loud part is written.
        recorder.recordSamples(RATE, 1, tone((int) (silentSeconds * RATE), 1, false));
        recorder.recordSamples(RATE, 1, tone((int) (loudSeconds * RATE), 1, true));
        recorder.stop();
        recorder.release();
        return file.getPath();
    }

    private static ShortBuffer tone(int samples, int channels, boolean loud) {
        ShortBuffer buffer = ShortBuffer.allocate(samples * channels);
        for (int i = 0; i < samples * channels; i++) {
            // i / channels is integer division, so every channel in an interleaved group gets the
            // same sample. Loud means a 440 Hz sine peaking at 8000, above Export's 4000
            // threshold; quiet means zeros.
            buffer.put((short) (loud ? 8000 * Math.sin(i / channels * 2 * Math.PI * 440 / RATE) : 0));
        }
        // flip sets the limit to the samples written and the position to 0, so the recorder reads
        // the whole buffer.
        return (ShortBuffer) buffer.flip();
    }

    /**
     * What an export holds: its picture size, the side its first picture is bright on, its length,
     * channels, and its loud and quiet sound.
     */
    static class Export {
        int width, height, channels;
        String brightSide;
        double seconds, loudSeconds, quietSeconds;

        Export(String path) throws Exception {
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path);
            // S16 output lets samples[0] be cast to ShortBuffer below.
            grabber.setSampleFormat(avutil.AV_SAMPLE_FMT_S16);
            grabber.start();
            width = grabber.getImageWidth();
            height = grabber.getImageHeight();
            channels = grabber.getAudioChannels();
            // getLengthInTime is in microseconds, so dividing by 1e6 gives seconds.
            seconds = grabber.getLengthInTime() / 1e6;
            Frame frame;
            while ((frame = grabber.grab()) != null) {
                // Only the first decoded picture decides the bright side.
                if (frame.image != null && brightSide == null) {
                    brightSide = brightSide(frame);
                }
                if (frame.samples == null) {
                    continue;
                }
                ShortBuffer samples = (ShortBuffer) frame.samples[0];
                int peak = 0;
                while (samples.hasRemaining()) {
                    peak = Math.max(peak, Math.abs(samples.get()));
                }
                // The limit counts shorts over all channels, so dividing by channels and by rate
                // gives seconds; for example, 4410 mono samples at 44100 Hz give 0.1 s.
                double length = (double) samples.limit() / frame.audioChannels / frame.sampleRate;
                // A buffer counts as loud if any sample exceeds half the tone's 8000 peak;
                // otherwise its whole length counts as quiet.
                if (peak > 4000) {
                    loudSeconds += length;
                } else {
                    quietSeconds += length;
                }
            }
            grabber.stop();
            grabber.release();
        }

        private static String brightSide(Frame frame) {
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            long[] sums = new long[4];
            for (int y = 0; y < frame.imageHeight; y++) {
                for (int x = 0; x < frame.imageWidth; x++) {
                    // Only the first byte of each pixel is read, and & 0xFF turns the signed byte
                    // into 0 to 255.
                    int value = pixels.get(y * frame.imageStride + x * frame.imageChannels) & 0xFF;
                    sums[x < frame.imageWidth / 2 ? 0 : 1] += value;
                    // Each pixel adds to one column sum (0 left, 1 right) and to one row sum (2
                    // top, 3 bottom).
                    sums[y < frame.imageHeight / 2 ? 2 : 3] += value;
                }
            }
            // Only a strictly greater sum wins, so ties keep the earlier side. For an unturned
            // clip, the left sum beats the top and bottom sums, because each of those holds half
            // bright and half dark pixels.
            int brightest = 0;
            for (int i = 1; i < sums.length; i++) {
                if (sums[i] > sums[brightest]) {
                    brightest = i;
                }
            }
            return new String[]{"left", "right", "top", "bottom"}[brightest];
        }
    }
}
