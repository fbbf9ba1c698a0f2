/*
 * Turns the screen into a video source. startCapture builds a MediaProjection from the stored
 * permission Intent, then a virtual display that renders into an RGBA ImageReader. Callbacks and
 * image events run on the surface texture helper's handler thread, so that helper must be set
 * before startCapture. Each image is repacked if its rows carry padding, converted into a new I420
 * buffer and passed to the observer. The size and rate fields are guarded by the object lock.
 * changeCaptureFormat rebuilds the display and reader but keeps the projection, and stopCapture
 * tears down all three.
 */
package com.netease.nrtc.sdk.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.SystemClock;

import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.video.capturer.BaseVideoCapturer;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.yunxin.base.trace.Trace;

import java.nio.ByteBuffer;

/**
 * Captures the screen through MediaProjection: a virtual display draws into an RGBA ImageReader,
 * and each image becomes an I420 frame. mediaProjectionPermissionResultData is the Intent the
 * screen-capture permission activity returned; callback hears when the projection stops.
 */
@TargetApi(21)
public class ScreenVideoCapturer extends BaseVideoCapturer {
    private static final String TAG = "ScreenVideoCapturer";
    /**
     * Every virtual display gets this fixed density, whatever its size.
     */
    private static final int DISPLAY_DPI = 400;

    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    /**
     * Scratch buffer for rows with their padding removed. It is kept across frames and grown only
     * when a frame needs more room.
     */
    private ByteBuffer packedRgba;
    private int width;
    private int height;
    private int frameRate;

    public ScreenVideoCapturer(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    private Handler handler() {
        // The projection callback, the image events and the virtual display all use this one
        // handler thread.
        return getSurfaceTextureHelper().getHandler();
    }

    @Override
    public synchronized void startCapture(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        boolean started = false;
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // The Intent is passed with RESULT_OK. When the system returns no projection, started
            // stays false.
            mediaProjection = manager.getMediaProjection(Activity.RESULT_OK, mediaProjectionPermissionResultData);
            if (mediaProjection != null) {
                mediaProjection.registerCallback(mediaProjectionCallback, handler());
                createVirtualDisplay();
                started = true;
            }
        } catch (RuntimeException e) {
            Trace.e(TAG, "start screen capture failed: " + e.getMessage());
        }
        VideoCapturerObserver observer = getVideoCapturerObserver();
        if (observer != null) {
            observer.onCapturerStarted(started);
        }
    }

    private void createVirtualDisplay() {
        // The reader holds at most two RGBA_8888 images. It is made before the display, because
        // the display draws into its surface.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(this::onImageAvailable, handler());
        virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height, DISPLAY_DPI,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, imageReader.getSurface(), null, handler());
    }

    private void releaseVirtualDisplay() {
        if (virtualDisplay != null) {
            // The display is released before the reader closes, so it stops drawing into the
            // reader's surface first.
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
    }

    private void onImageAvailable(ImageReader reader) {
        VideoFrame frame;
        synchronized (this) {
            // Events from a reader that changeCaptureFormat or stopCapture has already replaced or
            // closed are ignored.
            if (reader != imageReader) {
                return;
            }
            // This takes the newest image and drops older ones, so a slow consumer skips frames
            // instead of falling behind.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer rgba = plane.getBuffer();
            // Each RGBA pixel takes four bytes. A row stride larger than this means padding at the
            // end of each row.
            int rowBytes = width * 4;
            if (plane.getRowStride() != rowBytes) {
                // For example, width 720 gives 2880 row bytes. With a 2944-byte stride, the last
                // 64 bytes of each row are left out of packedRgba.
                if (packedRgba == null || packedRgba.capacity() < rowBytes * height) {
                    packedRgba = ByteBuffer.allocateDirect(rowBytes * height);
                }
                packedRgba.clear();
                for (int row = 0; row < height; row++) {
                    // duplicate has its own position and limit, so the image buffer's state stays
                    // as it was.
                    ByteBuffer line = rgba.duplicate();
                    line.position(row * plane.getRowStride());
                    line.limit(row * plane.getRowStride() + rowBytes);
                    packedRgba.put(line);
                }
                // flip puts the limit at the end of the packed data and the position at zero for
                // the converter.
                packedRgba.flip();
                rgba = packedRgba;
            }
            JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
            YuvHelper.RGBAToI420(rgba, buffer.getDataY(), buffer.getDataU(), buffer.getDataV(), width, height);
            // The image is closed only after conversion, because rgba may still point into its
            // memory. Closing it frees one of the reader's two slots.
            image.close();
            frame = new VideoFrame(buffer, 0, SystemClock.elapsedRealtime());
        }
        VideoCapturerObserver observer = getVideoCapturerObserver();
        if (observer != null) {
            observer.onFrameCaptured(frame, frameRate, false);
        }
        // This drops the capturer's reference, so an observer that keeps the frame must retain it.
        frame.release();
    }

    @Override
    public void stopCapture() throws InterruptedException {
        synchronized (this) {
            // When the capturer is not started or is already stopped, this returns without an
            // observer call.
            if (mediaProjection == null) {
                return;
            }
            releaseVirtualDisplay();
            // Unregistering before stop keeps the app's callback from hearing the stop the
            // capturer makes itself.
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        VideoCapturerObserver observer = getVideoCapturerObserver();
        if (observer != null) {
            observer.onCapturerStopped();
        }
    }

    /**
     * Redraws the screen at the new size.
     */
    @Override
    public synchronized void changeCaptureFormat(int width, int height, int frameRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        // When not capturing, only the fields change, and startCapture sets them again anyway.
        if (mediaProjection != null) {
            releaseVirtualDisplay();
            // Images still queued from the old reader are dropped by the reader check in
            // onImageAvailable.
            createVirtualDisplay();
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            // Catching the exception cleared the interrupt flag, so it is set again here.
            Thread.currentThread().interrupt();
        }
    }
}
