/*
 * Writes video frames to a YUV4MPEG2 file. Each frame is first cropped and scaled to the output
 * size on a render thread that owns its own EGL context. Its I420 planes are then rotated into one
 * buffer and appended on a separate file thread. The constructor writes the stream header and
 * blocks until EGL setup has run on the render thread. onFrame retains the frame and hands it
 * over, and each render step posts a write task, so frames reach the file in the order onFrame was
 * called. release must come last: it tears down EGL after queued renders and closes the file after
 * queued writes.
 */
package com.netease.nrtc.utility.video;

import android.os.Handler;
import android.os.HandlerThread;

import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.YuvConverter;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.concurrent.CountDownLatch;

/**
 * Utility class to dump video frames into a YUV4MPEG2 file.
 */
public class YuvDump {
    private static final String TAG = "YuvDump";

    private final String outputFileName;
    private final int outputFileWidth;
    private final int outputFileHeight;
    private final int outputFrameSize;
    /**
     * Single reusable destination for the rotated planes; both the rotation into it and the write
     * from it happen on the file thread, so one buffer serves every frame.
     */
    private final ByteBuffer outputFrameBuffer;
    private final FileOutputStream videoOutFile;
    /**
     * Incremented on the file thread and only reported in the release log.
     */
    private int frameCount;

    private EglBase eglBase;
    private YuvConverter yuvConverter;

    private final HandlerThread renderThread;
    private final Handler renderThreadHandler;
    private final HandlerThread fileThread;
    private final Handler fileThreadHandler;

    /**
     * Throws before any file or thread is created when width or height is odd. The header declares
     * C420 at the given size and frame rate, so every later frame body must be exactly
     * outputFrameSize bytes.
     */
    public YuvDump(String outputFile, int width, int height, int framerate, EglBase.Context eglContext)
            throws IOException {
        // Does not support uneven width or height
        if (width % 2 == 1 || height % 2 == 1) {
            throw new IllegalArgumentException("Does not support uneven width or height");
        }

        this.outputFileName = outputFile;
        this.outputFileWidth = width;
        this.outputFileHeight = height;
        // For example, 640x480 gives 640 * 480 * 3 / 2 = 460800 bytes: 307200 for Y plus 76800
        // each for U and V. The even-size check keeps the half-size chroma planes whole.
        outputFrameSize = width * height * 3 / 2;
        outputFrameBuffer = ByteBuffer.allocateDirect(outputFrameSize);
        videoOutFile = new FileOutputStream(outputFile);

        // write file header
        videoOutFile.write(("YUV4MPEG2 C420 W" + width + " H" + height + " Ip F" + framerate + ":1 A1:1\n")
                .getBytes(Charset.forName("US-ASCII")));

        renderThread = new HandlerThread(TAG + YuvDump.class.getSimpleName() + "_T1");
        renderThread.start();
        renderThreadHandler = new Handler(renderThread.getLooper());

        fileThread = new HandlerThread(TAG + YuvDump.class.getSimpleName() + "_T2");
        fileThread.start();
        fileThreadHandler = new Handler(fileThread.getLooper());

        // The EGL context made current here belongs to the render thread, which is why frame
        // rendering and the later cleanup are posted to that thread. The call blocks so the
        // converter exists before the first onFrame.
        ThreadUtils.runOnThreadBlocking(renderThreadHandler, () -> {
            eglBase = EglBase.create(eglContext, EglBase.CONFIG_PIXEL_BUFFER);
            eglBase.createDummyPbufferSurface();
            eglBase.makeCurrent();
            yuvConverter = new YuvConverter();
        });
    }

    /**
     * Retains the frame so it stays valid until the render thread reaches it; the matching release
     * is in renderFrameOnRenderThread.
     */
    public void onFrame(VideoFrame frame) {
        frame.retain();
        renderThreadHandler.post(() -> renderFrameOnRenderThread(frame));
    }

    private void renderFrameOnRenderThread(VideoFrame frame) {
        VideoFrame.Buffer buffer = frame.getBuffer();

        // A 90 or 270 degree frame is rotated only after scaling, so it is scaled to the swapped
        // size; for example, a 640x480 output with rotation 90 gives a 480x640 target.
        int targetWidth = frame.getRotation() % 180 == 0 ? outputFileWidth : outputFileHeight;
        int targetHeight = frame.getRotation() % 180 == 0 ? outputFileHeight : outputFileWidth;

        // If the frame is rotated, it will be applied after cropAndScale.
        // Therefore, if the frame and the output file has different orientation, the
        // aspect ratio of the target dimension must be inverted.
        float targetAspectRatio = (float) targetWidth / (float) targetHeight;

        float frameAspectRatio = (float) buffer.getWidth() / (float) buffer.getHeight();

        // Setup the cropping area of the original frame
        int xStart, yStart, cropWidth, cropHeight;
        xStart = yStart = 0;
        cropWidth = buffer.getWidth();
        cropHeight = buffer.getHeight();

        // Make sure the crop will keep the target aspect ratio
        if (targetAspectRatio > frameAspectRatio) {
            cropHeight = (int) (cropHeight * (frameAspectRatio / targetAspectRatio));
        } else {
            // Trims the dimension in excess of the target ratio. For example, with a 640x480
            // target and a 1280x720 buffer, the target ratio 1.333 is below the frame ratio 1.778,
            // so cropWidth = 1280 * 0.75 = 960.
            cropWidth = (int) (cropWidth * (targetAspectRatio / frameAspectRatio));
        }
        // Centers the crop; in the example above xStart = (1280 - 960) / 2 = 160 and yStart = 0.
        xStart = (buffer.getWidth() - cropWidth) / 2;
        yStart = (buffer.getHeight() - cropHeight) / 2;

        // process the image and send to file thread
        VideoFrame.Buffer scaledBuffer = buffer.cropAndScale(xStart, yStart, cropWidth, cropHeight,
                targetWidth, targetHeight);
        frame.release();
        // toI420 produces the planar copy that the file thread rotates; scaledBuffer is released
        // since only that copy is used further.
        VideoFrame.I420Buffer i420Buffer = scaledBuffer.toI420();
        scaledBuffer.release();

        fileThreadHandler.post(() -> {
            // Applies the frame's rotation while copying the three planes, so the bytes written
            // match the header's W x H even for 90 or 270 degree frames.
            YuvHelper.I420Rotate(
                    i420Buffer.getDataY(), i420Buffer.getStrideY(),
                    i420Buffer.getDataU(), i420Buffer.getStrideU(),
                    i420Buffer.getDataV(), i420Buffer.getStrideV(),
                    outputFrameBuffer, i420Buffer.getWidth(), i420Buffer.getHeight(),
                    frame.getRotation());

            i420Buffer.release();
            try {
                // In a YUV4MPEG2 stream each frame is a FRAME line followed by the raw Y, U and V
                // planes.
                videoOutFile.write("FRAME\n".getBytes(Charset.forName("US-ASCII")));
                videoOutFile.write(outputFrameBuffer.array(),
                        outputFrameBuffer.arrayOffset(), outputFrameSize);
            } catch (IOException e) {
                // An I/O failure is rethrown on the file thread's looper, not reported to the
                // caller of onFrame.
                throw new RuntimeException("Error writing video to disk", e);
            }
            frameCount++;
        });
    }

    /**
     * Release all resources. All already posted frames will be rendered first.
     */
    public void release() {
        final CountDownLatch cleanupBarrier = new CountDownLatch(1);
        // Posted behind any pending renders, so they finish before the converter and EGL context
        // are released.
        renderThreadHandler.post(() -> {
            yuvConverter.release();
            eglBase.release();
            renderThread.quit();
            cleanupBarrier.countDown();
        });
        // Waits at most 500 ms for that cleanup before going on to close the file.
        ThreadUtils.awaitUninterruptibly(cleanupBarrier, 500);

        // Queued after every write already posted, so the file is closed only once those frames
        // are written.
        fileThreadHandler.post(() -> {
            try {
                videoOutFile.close();
                Trace.d(TAG, "Video written to disk as " + outputFileName
                        + ". The number of frames is " + frameCount + " and the dimensions of the frames are "
                        + outputFileWidth + "x" + outputFileHeight + ".");
            } catch (IOException e) {
                throw new RuntimeException("Error closing output file", e);
            }
            fileThread.quit();
        });

        try {
            // Bounded wait for the file thread to finish closing and quit; an interrupt is
            // restored on the calling thread and logged.
            fileThread.join(500);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Trace.e(TAG, "Interrupted while waiting for the write to disk to complete." + e);
        }
    }
}
