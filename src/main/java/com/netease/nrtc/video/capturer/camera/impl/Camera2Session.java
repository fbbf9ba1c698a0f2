/*
 * create finds the first camera with the wanted facing and constructs a session. The constructor
 * picks the YUV size and AE fps range closest to the request and opens the device; SessionCallback
 * then builds a record-template request and starts it repeating. Until started is set, any failure
 * stops the session and goes to the create callback; after that, errors go to events.
 * requestBuilder is kept so that zoom, flash, focus and metering can edit it and submit it again
 * as the repeating request, and each of these does nothing, or returns -1, before the request
 * exists. The device, session and image callbacks all run on the given handler.
 */
package com.netease.nrtc.video.capturer.camera.impl;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;

import com.netease.nrtc.sdk.common.YuvHelper;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.frame.JavaI420Buffer;
import com.netease.yunxin.base.trace.Trace;

import java.util.Collections;

/**
 * A camera on the Camera2 API delivering YUV_420_888 images from an ImageReader, converted to
 * I420 and rotated by the sensor orientation. Opening is asynchronous; the create callback runs on
 * the camera thread once the repeating request runs, or on the first failure.
 */
@TargetApi(21)
class Camera2Session implements CameraSession {
    private static final String TAG = "Camera2Session";
    /**
     * Ten zoom levels for each 1x of digital zoom.
     */
    private static final int ZOOM_STEPS_PER_X = 10;

    private final CreateCallback callback;
    private final Events events;
    private final Handler handler;
    private final CameraCharacteristics characteristics;
    private final int sensorOrientation;
    private final Range<Integer> fpsRange;
    private final ImageReader imageReader;
    private final int width;
    private final int height;
    private CameraDevice device;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    /**
     * Set only after the repeating request starts and onDone has been sent; fail uses it to choose
     * where an error goes.
     */
    private boolean started;
    /**
     * Set once by stop; a session that finishes configuring after it, and images that arrive after
     * it, are closed and dropped.
     */
    private boolean stopped;
    /**
     * The last level set, in zoom steps; getZoom returns it without asking the camera.
     */
    private int zoom;

    static void create(CreateCallback callback, Events events, Context context, Handler handler, boolean front,
                       int width, int height, int frameRate) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        int wanted = front ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The facing value may be null; only an exact match is opened, and the first match
                // ends the search.
                if (facing != null && facing == wanted) {
                    // The constructor reports its outcome through the callback later, on the
                    // handler; an exception it throws lands in the catch below.
                    new Camera2Session(callback, events, manager, id, characteristics, handler, width, height, frameRate);
                    return;
                }
            }
            callback.onFailure("no " + (front ? "front" : "back") + " camera");
        } catch (CameraAccessException | RuntimeException e) {
            callback.onFailure("open camera failed: " + e.getMessage());
        }
    }

    private Camera2Session(CreateCallback callback, Events events, CameraManager manager, String cameraId,
                           CameraCharacteristics characteristics, Handler handler, int width, int height,
                           int frameRate) throws CameraAccessException {
        this.callback = callback;
        this.events = events;
        this.handler = handler;
        this.characteristics = characteristics;
        Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        // A missing sensor orientation is treated as 0.
        this.sensorOrientation = orientation == null ? 0 : orientation;

        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        Size[] sizes = map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888);
        // With no configuration map or no YUV sizes, the requested size is used unchanged.
        if (sizes != null && sizes.length > 0) {
            int[][] sizeArray = new int[sizes.length][];
            for (int i = 0; i < sizes.length; i++) {
                sizeArray[i] = new int[]{sizes[i].getWidth(), sizes[i].getHeight()};
            }
            int index = CameraSession.closestSize(sizeArray, width, height);
            width = sizeArray[index][0];
            height = sizeArray[index][1];
        }
        this.width = width;
        this.height = height;

        Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null && ranges.length > 0) {
            int[][] rangeArray = new int[ranges.length][];
            for (int i = 0; i < ranges.length; i++) {
                rangeArray[i] = new int[]{ranges[i].getLower(), ranges[i].getUpper()};
            }
            // The first range decides the unit: an upper bound of 1000 or more makes the
            // comparison use a multiplier of 1000, otherwise 1, so ranges such as [15, 30] are
            // matched against the rate directly.
            fpsRange = ranges[CameraSession.closestFpsRange(rangeArray, frameRate, ranges[0].getUpper() >= 1000 ? 1000 : 1)];
        } else {
            // With no ranges, fpsRange stays null and the request sets no AE target range.
            fpsRange = null;
        }

        // The reader holds at most three images at a time.
        imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 3);
        // Image callbacks run on the camera handler, the same thread as the device and session
        // callbacks.
        imageReader.setOnImageAvailableListener(this::onImageAvailable, handler);
        try {
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // device is stored before the capture session is created so that
                    // SessionCallback and stop can use it.
                    device = camera;
                    try {
                        camera.createCaptureSession(Collections.singletonList(imageReader.getSurface()),
                                new SessionCallback(), handler);
                    } catch (CameraAccessException | RuntimeException e) {
                        fail("create capture session failed: " + e.getMessage());
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // The device is stored so that the stop inside fail closes it.
                    device = camera;
                    fail("camera disconnected");
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    device = camera;
                    fail("camera error: " + error);
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            // If openCamera throws, the reader is closed before the exception is rethrown, because
            // no session will own it.
            imageReader.close();
            throw e;
        }
    }

    private class SessionCallback extends CameraCaptureSession.StateCallback {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // stop may have run while the session was being configured; the late session is closed
            // and no request is started.
            if (stopped) {
                session.close();
                return;
            }
            captureSession = session;
            try {
                // The request targets only the reader's surface, with continuous-video autofocus
                // set explicitly.
                requestBuilder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                requestBuilder.addTarget(imageReader.getSurface());
                if (fpsRange != null) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                captureSession.setRepeatingRequest(requestBuilder.build(), null, handler);
            } catch (CameraAccessException | RuntimeException e) {
                fail("start capture failed: " + e.getMessage());
                return;
            }
            // started is set only after the repeating request is accepted, so an exception above
            // still reaches the create callback.
            started = true;
            Trace.i(TAG, "camera started " + width + "x" + height + ", orientation " + sensorOrientation);
            callback.onDone(Camera2Session.this);
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Goes through fail, so before start it also stops the session and reports to the
            // create callback.
            fail("configure capture session failed");
        }
    }

    /**
     * Before the session is up the failure goes to the create callback, after it to the events.
     */
    private void fail(String error) {
        Trace.e(TAG, error);
        if (started) {
            events.onCameraError(error);
        } else {
            // stop runs first, so the device and the reader are closed before the create callback
            // learns of the failure; after start, an error does not stop the session.
            stop();
            callback.onFailure(error);
        }
    }

    private void onImageAvailable(ImageReader reader) {
        // acquireLatestImage skips older queued images, so a slow consumer loses frames instead of
        // building a backlog; null means there is no new image.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        // Images that arrive after stop are closed so the reader can free them.
        if (stopped) {
            image.close();
            return;
        }
        Image.Plane[] planes = image.getPlanes();
        // A new I420 buffer is allocated for each frame; the image is converted into it and closed
        // at once, so the reader's slot is free before the frame is delivered.
        JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
        // Row strides let the converter skip padded rows, and the chroma pixel stride tells it
        // whether U and V are interleaved (2) or planar (1).
        YuvHelper.Android420ToI420(planes[0].getBuffer(), planes[0].getRowStride(),
                planes[1].getBuffer(), planes[1].getRowStride(), planes[2].getBuffer(), planes[2].getRowStride(),
                planes[1].getPixelStride(), buffer.getDataY(), buffer.getDataU(), buffer.getDataV(), width, height);
        image.close();
        VideoFrame frame = new VideoFrame(buffer, sensorOrientation, SystemClock.elapsedRealtime());
        events.onFrameCaptured(frame);
        // The frame is released as soon as onFrameCaptured returns.
        frame.release();
    }

    @Override
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        // Closes the session, then the device, then the reader; the null checks cover a stop that
        // runs before the device opens or before configuration finishes.
        if (captureSession != null) {
            captureSession.close();
            captureSession = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        imageReader.close();
        Trace.i(TAG, "camera stopped");
    }

    private void updateRequest() {
        // Both are null before onConfigured, so edits made before the start are not submitted.
        if (captureSession == null || requestBuilder == null) {
            return;
        }
        try {
            // Builds the request from the whole builder and replaces the repeating request, so all
            // settings made so far take effect together.
            captureSession.setRepeatingRequest(requestBuilder.build(), null, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Trace.e(TAG, "update capture request failed: " + e.getMessage());
        }
    }

    private void captureOnce() {
        if (captureSession == null || requestBuilder == null) {
            return;
        }
        try {
            // A one-shot capture, used to send the AF start trigger once without making it repeat.
            captureSession.capture(requestBuilder.build(), null, handler);
        } catch (CameraAccessException | RuntimeException e) {
            Trace.e(TAG, "capture request failed: " + e.getMessage());
        }
    }

    private Rect activeArray() {
        Rect area = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // When the sensor reports no active array, the output size is used as the rectangle.
        return area == null ? new Rect(0, 0, width, height) : area;
    }

    /**
     * Zoom levels step by a tenth of the digital zoom factor, so 4x zoom gives levels 0..30.
     */
    @Override
    public int getMaxZoom() {
        Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // A missing maximum gives 0; a maximum of 2.5x gives (2.5 - 1) * 10 = 15 levels.
        return maxZoom == null ? 0 : (int) ((maxZoom - 1f) * ZOOM_STEPS_PER_X);
    }

    @Override
    public int getZoom() {
        return zoom;
    }

    @Override
    public void setZoom(int level) {
        // Before the request exists, the level is not stored either.
        if (requestBuilder == null) {
            return;
        }
        zoom = Math.max(0, Math.min(level, getMaxZoom()));
        Rect area = activeArray();
        // Level 10 gives a factor of 2: on a 4000x3000 array the crop is 2000x1500, offset by
        // 1000,750 from the array's top-left, so the crop stays centred.
        float factor = 1f + zoom / (float) ZOOM_STEPS_PER_X;
        int cropWidth = (int) (area.width() / factor);
        int cropHeight = (int) (area.height() / factor);
        int left = area.left + (area.width() - cropWidth) / 2;
        int top = area.top + (area.height() - cropHeight) / 2;
        requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, new Rect(left, top, left + cropWidth, top + cropHeight));
        updateRequest();
    }

    @Override
    public int setFlash(boolean on) {
        Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        // Returns -1 before the request exists or when the camera has no flash unit.
        if (requestBuilder == null || available == null || !available) {
            return -1;
        }
        requestBuilder.set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        updateRequest();
        return 0;
    }

    private static boolean hasRegions(CameraCharacteristics characteristics, CameraCharacteristics.Key<Integer> key) {
        Integer regions = characteristics.get(key);
        // A missing key, or 0 regions, means the control accepts no regions.
        return regions != null && regions > 0;
    }

    @Override
    public void setFocusArea(float x, float y) {
        if (requestBuilder == null || !hasRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AF)) {
            return;
        }
        // The area is built in active-array coordinates with the highest weight.
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{
                new MeteringRectangle(CameraSession.areaAround(x, y, activeArray()), MeteringRectangle.METERING_WEIGHT_MAX)});
        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        // The repeating request is first updated with AUTO mode and trigger IDLE; a single capture
        // then sends START to begin one scan, and the builder is set back to IDLE so later
        // repeating requests do not trigger again.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        updateRequest();
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        captureOnce();
        // Reset without submitting; the next updateRequest carries IDLE.
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
    }

    @Override
    public void setMeteringArea(float x, float y) {
        // Skipped when the camera accepts no AE regions.
        if (requestBuilder == null || !hasRegions(characteristics, CameraCharacteristics.CONTROL_MAX_REGIONS_AE)) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, new MeteringRectangle[]{
                new MeteringRectangle(CameraSession.areaAround(x, y, activeArray()), MeteringRectangle.METERING_WEIGHT_MAX)});
        updateRequest();
    }
}
