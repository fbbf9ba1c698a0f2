/*
 * Plays a .y4m file as a looping video source. The constructor parses the header line for size,
 * frame rate and chroma format and notes where the frame data starts. startCapture seeks to that
 * point and starts a Timer, which calls tick once per period. Each tick reads the next FRAME
 * record into the shared frameData array under the object lock, wraps it as an I420 frame and
 * hands it to the observer outside the lock. stopCapture, dispose and changeCaptureFormat cancel
 * or replace the timer under the same lock, and a tick that finds no timer does nothing.
 */
package com.netease.nrtc.sdk.video;

import android.os.SystemClock;

import com.netease.nrtc.video.capturer.BaseVideoCapturer;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.yunxin.base.trace.Trace;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays a YUV4MPEG2 (.y4m) file with 4:2:0 frames in a loop, at the requested frame rate or, when
 * none is asked for, the file's.
 */
public class FileVideoCapturer extends BaseVideoCapturer {
    private static final String TAG = "FileVideoCapturer";

    private final String path;
    private final int width;
    private final int height;
    private final int fileFrameRate;
    private final long dataStart;
    private final byte[] frameData;
    private RandomAccessFile file;
    private Timer timer;
    private int frameRate;

    public FileVideoCapturer(String inputFile) throws IOException {
        path = inputFile;
        file = new RandomAccessFile(inputFile, "r");
        String header = readLine();
        if (header == null || !header.startsWith("YUV4MPEG2 ")) {
            file.close();
            throw new IOException("not a YUV4MPEG2 file: " + inputFile);
        }
        int w = 0;
        int h = 0;
        // This default applies when the header has no F token.
        int fps = 30;
        for (String token : header.split(" ")) {
            if (token.isEmpty()) {
                continue;
            }
            switch (token.charAt(0)) {
                case 'W':
                    w = Integer.parseInt(token.substring(1));
                    break;
                case 'H':
                    h = Integer.parseInt(token.substring(1));
                    break;
                case 'F':
                    String[] rate = token.substring(1).split(":");
                    // F is a ratio such as 30000:1001. Integer division gives 29, and the outer
                    // max turns a ratio like 1:2 into 1 fps instead of 0.
                    fps = Math.max(1, Integer.parseInt(rate[0]) / Math.max(1, Integer.parseInt(rate[1])));
                    break;
                case 'C':
                    // Only C420 variants pass this prefix test. A header with no C token is
                    // accepted as it is.
                    if (!token.startsWith("C420")) {
                        file.close();
                        throw new IOException("only 4:2:0 frames are supported, not " + token);
                    }
                    break;
                default:
                    break;
            }
        }
        if (w <= 0 || h <= 0) {
            file.close();
            throw new IOException("no frame size in " + inputFile);
        }
        width = w;
        height = h;
        fileFrameRate = fps;
        // The pointer now sits just past the header's newline, where the first FRAME line starts.
        // readFrame and startCapture seek back here.
        dataStart = file.getFilePointer();
        // The Y plane plus two chroma planes of half size, rounded up. 640x480 gives 307200 +
        // 2*320*240 = 460800 bytes, and 5x3 gives 15 + 2*3*2 = 27.
        frameData = new byte[width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)];
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads byte by byte and takes each byte as one char. The newline is consumed but not
        // kept.
        while ((c = file.read()) != -1 && c != '\n') {
            line.append((char) c);
        }
        // Returns null only when the file ends before any byte is read, so a last line without a
        // newline is still returned.
        return c == -1 && line.length() == 0 ? null : line.toString();
    }

    /**
     * Reads the next frame, starting over at the end of the file.
     */
    private void readFrame() throws IOException {
        String frameHeader = readLine();
        if (frameHeader == null) {
            // At the end of the file this loops back to the first frame. If the file holds no
            // frames, the second read is null too and the check below throws.
            file.seek(dataStart);
            frameHeader = readLine();
        }
        if (frameHeader == null || !frameHeader.startsWith("FRAME")) {
            throw new IOException("bad frame header: " + frameHeader);
        }
        // readFully throws on a truncated last frame, which leaves the pointer at the end of the
        // file, so the next tick starts over from the first frame.
        file.readFully(frameData);
    }

    private void tick() {
        VideoFrame frame;
        synchronized (this) {
            // A tick that was already queued when stopCapture cleared the timer ends here without
            // reading.
            if (timer == null) {
                return;
            }
            try {
                readFrame();
            } catch (IOException e) {
                Trace.e(TAG, "read " + path + " failed: " + e.getMessage());
                return;
            }
            // The frame is built while the lock is held, because the next tick overwrites
            // frameData.
            frame = new VideoFrame(JavaI420Buffer.fromBytes(frameData, width, height), 0, SystemClock.elapsedRealtime());
        }
        VideoCapturerObserver observer = getVideoCapturerObserver();
        if (observer != null) {
            observer.onFrameCaptured(frame, frameRate, false);
        }
        // This drops the capturer's own reference, so an observer that keeps the frame past the
        // call must retain it.
        frame.release();
    }

    private void schedule(int requestedFrameRate) {
        // A rate of zero or less asks for the file's own rate.
        frameRate = requestedFrameRate > 0 ? requestedFrameRate : fileFrameRate;
        if (timer != null) {
            // Cancelling the old timer leaves a single timer driving frames.
            timer.cancel();
        }
        timer = new Timer(TAG);
        // This is a fixed-delay schedule that starts at once. The period is whole milliseconds, so
        // 30 fps gives 33 ms.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick();
            }
        }, 0, 1000L / frameRate);
    }

    @Override
    public void startCapture(int width, int height, int frameRate) {
        boolean started;
        synchronized (this) {
            try {
                // dispose closes the file and sets it to null, so a start after dispose reopens
                // the file.
                if (file == null) {
                    file = new RandomAccessFile(path, "r");
                }
                // Each start plays from the first frame again. The width and height arguments are
                // not used.
                file.seek(dataStart);
                schedule(frameRate);
                started = true;
            } catch (IOException e) {
                Trace.e(TAG, "open " + path + " failed: " + e.getMessage());
                started = false;
            }
        }
        VideoCapturerObserver observer = getVideoCapturerObserver();
        if (observer != null) {
            // The observer is called outside the lock. It gets false when the file could not be
            // opened or seeked.
            observer.onCapturerStarted(started);
        }
    }

    @Override
    public void stopCapture() throws InterruptedException {
        synchronized (this) {
            // When the capturer isn't running, this returns without telling the observer.
            if (timer == null) {
                return;
            }
            timer.cancel();
            timer = null;
        }
        VideoCapturerObserver observer = getVideoCapturerObserver();
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    /**
     * The file's frame size stays; only the frame rate follows.
     */
    @Override
    public synchronized void changeCaptureFormat(int width, int height, int frameRate) {
        // When the capturer is stopped, the new rate is dropped, because the next startCapture
        // passes its own.
        if (timer != null) {
            schedule(frameRate);
        }
    }

    @Override
    public synchronized void dispose() {
        // Unlike stopCapture, dispose doesn't call onCapturerStopped.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                Trace.e(TAG, "close " + path + " failed: " + e.getMessage());
            }
            file = null;
        }
    }
}
