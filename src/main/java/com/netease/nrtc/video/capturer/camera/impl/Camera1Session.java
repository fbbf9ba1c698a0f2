/*
 * create opens the first camera that faces the requested way and picks the supported preview size
 * and fps range closest to the request. It then sets NV21 and continuous-video focus, queues three
 * callback buffers and starts the preview, and it reports the session or the failure to the
 * callback before it returns. Each preview frame is wrapped, its buffer is handed back to the
 * camera, and the frame is passed to events.onFrameCaptured. Zoom, flash, focus and metering read
 * and write Camera.Parameters on each call. stop detaches the callback and releases the camera,
 * and frames that arrive after that are dropped.
 */
package com.netease.nrtc.video.capturer.camera.impl;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.SystemClock;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaNV21Buffer;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.trace.Trace;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * A camera on the Camera1 API delivering NV21 preview buffers, rotated by the sensor orientation.
 */
@SuppressWarnings("deprecation")
class Camera1Session implements CameraSession, Camera.PreviewCallback {
    private static final String TAG = "Camera1Session";
    /**
     * With three buffers the camera can fill one while others are still being handled;
     * onPreviewFrame queues each buffer again.
     */
    private static final int BUFFER_COUNT = 3;

    private final Events events;
    private final Camera camera;
    private final Camera.CameraInfo info;
    private final int width;
    private final int height;
    /**
     * Set once by stop; onPreviewFrame checks it to drop frames that arrive after the release.
     */
    private boolean stopped;

    static void create(CreateCallback callback, Events events, SurfaceTextureHelper helper, boolean front,
                       int width, int height, int frameRate) {
        int wanted = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraId = -1;
        // The first id with the wanted facing wins, so later cameras with the same facing are
        // never chosen.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == wanted) {
                cameraId = i;
                break;
            }
        }
        if (cameraId < 0) {
            callback.onFailure("no " + (front ? "front" : "back") + " camera");
            return;
        }
        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            callback.onFailure("open camera " + cameraId + " failed: " + e.getMessage());
            return;
        }
        // A null result is reported as a failure, the same way an exception is.
        if (camera == null) {
            callback.onFailure("open camera " + cameraId + " failed");
            return;
        }
        try {
            camera.setPreviewTexture(helper.getSurfaceTexture());
            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            int[][] sizeArray = new int[sizes.size()][];
            for (int i = 0; i < sizeArray.length; i++) {
                sizeArray[i] = new int[]{sizes.get(i).width, sizes.get(i).height};
            }
            // closestSize returns an index into sizeArray; a negative result keeps the requested
            // size unchanged.
            int sizeIndex = CameraSession.closestSize(sizeArray, width, height);
            if (sizeIndex >= 0) {
                width = sizeArray[sizeIndex][0];
                height = sizeArray[sizeIndex][1];
            }
            parameters.setPreviewSize(width, height);
            List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
            if (ranges != null && !ranges.isEmpty()) {
                // Camera1 reports fps ranges scaled by 1000, which is why 1000 is passed along
                // with the requested rate.
                int[] range = ranges.get(CameraSession.closestFpsRange(ranges.toArray(new int[0][]), frameRate, 1000));
                parameters.setPreviewFpsRange(range[0], range[1]);
            }
            // NV21 must match the format onPreviewFrame wraps the data as.
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            // All settings are applied in one call; if a value is rejected and this throws, the
            // catch below releases the camera and reports the failure.
            camera.setParameters(parameters);
            // The session is built before buffers are queued because it is the object registered
            // as the preview callback.
            Camera1Session session = new Camera1Session(events, camera, info, width, height);
            camera.setErrorCallback((error, errorCamera) -> events.onCameraError("Camera error: " + error));
            for (int i = 0; i < BUFFER_COUNT; i++) {
                // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800
                // bytes per buffer; width and height here are the chosen size, not the request.
                camera.addCallbackBuffer(new byte[width * height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8]);
            }
            camera.setPreviewCallbackWithBuffer(session);
            camera.startPreview();
            // onDone runs on the caller's thread before create returns.
            callback.onDone(session);
        } catch (IOException | RuntimeException e) {
            // Any failure after a successful open releases the camera, so it is not left held.
            camera.release();
            callback.onFailure("start camera " + cameraId + " failed: " + e.getMessage());
        }
    }

    private Camera1Session(Events events, Camera camera, Camera.CameraInfo info, int width, int height) {
        this.events = events;
        this.camera = camera;
        this.info = info;
        this.width = width;
        this.height = height;
        Trace.i(TAG, "camera started " + width + "x" + height + ", orientation " + info.orientation);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera) {
        // Frames that arrive after stop, or that carry no data, are dropped without queuing their
        // buffer again.
        if (stopped || data == null) {
            return;
        }
        // The frame carries the sensor orientation as its rotation and elapsed-realtime
        // milliseconds as its timestamp.
        VideoFrame frame = new VideoFrame(JavaNV21Buffer.wrap(data, width, height), info.orientation,
                SystemClock.elapsedRealtime());
        // Handing the buffer back keeps the pool of three in use; without this step the preview
        // stops delivering once all three are used.
        camera.addCallbackBuffer(data);
        events.onFrameCaptured(frame);
        // The frame is released as soon as onFrameCaptured returns.
        frame.release();
    }

    @Override
    public void stop() {
        // A second call to stop does nothing.
        if (stopped) {
            return;
        }
        stopped = true;
        // The callback is detached before the preview stops and the camera is released.
        camera.setPreviewCallbackWithBuffer(null);
        camera.stopPreview();
        camera.release();
        Trace.i(TAG, "camera stopped");
    }

    @Override
    public int getMaxZoom() {
        Camera.Parameters parameters = camera.getParameters();
        // Devices without zoom report 0 for both the maximum and the current level.
        return parameters.isZoomSupported() ? parameters.getMaxZoom() : 0;
    }

    @Override
    public int getZoom() {
        Camera.Parameters parameters = camera.getParameters();
        return parameters.isZoomSupported() ? parameters.getZoom() : 0;
    }

    @Override
    public void setZoom(int level) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.isZoomSupported()) {
            // The level is clamped to 0..max, so a request of 50 with a maximum of 30 sets 30.
            parameters.setZoom(Math.max(0, Math.min(level, parameters.getMaxZoom())));
            camera.setParameters(parameters);
        }
    }

    @Override
    public int setFlash(boolean on) {
        Camera.Parameters parameters = camera.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            // Returns -1 when torch mode is unsupported and 0 after the mode has been set.
            return -1;
        }
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        return 0;
    }

    /**
     * Camera1 areas are in -1000..1000 over the sensor.
     */
    private static List<Camera.Area> area(float x, float y) {
        // areaAround builds a rectangle around the point inside the -1000..1000 bounds, and the
        // single area gets weight 1000, the highest weight Camera1 accepts.
        return Collections.singletonList(new Camera.Area(
                CameraSession.areaAround(x, y, new Rect(-1000, -1000, 1000, 1000)), 1000));
    }

    @Override
    public void setFocusArea(float x, float y) {
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() > 0) {
            // Any autofocus already running is cancelled before the area changes; focus then
            // switches to AUTO, and one autofocus scan is started.
            camera.cancelAutoFocus();
            parameters.setFocusAreas(area(x, y));
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(parameters);
            camera.autoFocus((success, focusCamera) -> Trace.i(TAG, "focus done: " + success));
        }
    }

    @Override
    public void setMeteringArea(float x, float y) {
        Camera.Parameters parameters = camera.getParameters();
        // Skipped on devices that support no metering areas.
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(area(x, y));
            camera.setParameters(parameters);
        }
    }
}
