/*
 * startCapture stores the format and posts openCamera to the camera handler; the create callback
 * then installs the session, schedules a freeze check and notifies listeners according to the
 * reason for the open. stateLock guards the session, the opening flag, the format, the frame
 * counter and openGeneration. stopCapture increments the generation, so any open still in flight
 * is discarded, and then waits until the session is closed on the camera thread. A switch or a
 * format change closes the session and reopens it in one task on that thread, and the opening flag
 * turns away a second request until the first has finished. Zoom, flash, focus and metering go to
 * whichever session is current.
 */
package com.netease.nrtc.video.capturer.camera.impl;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.netease.nrtc.sdk.video.CameraVideoCapturer;
import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.capturer.BaseVideoCapturer;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Compatibility;

/**
 * A camera source on Camera1 or Camera2. With the policy on, the API is chosen from the device:
 * Camera2 when every camera supports more than the legacy level, Camera1 otherwise. Device work
 * runs on the thread of the surface texture helper given at initialize. Frames go out with the
 * sensor orientation as rotation and, for the front camera, the mirror flag set.
 */
public class CameraCapturer extends BaseVideoCapturer implements CameraVideoCapturer {
    private static final String TAG = "CameraCapturer";
    /**
     * Period of the freeze check; a period with no frames is reported as a freeze.
     */
    private static final long FREEZE_CHECK_MS = 4000;

    public interface CameraErrorListener {
        void onCameraError(String msg);

        void onCameraFreezed(String msg);

        void onCameraOpening(String msg);

        void onCameraOpened();

        void onCameraClosed();
    }

    public interface CameraSwitchListener {
        void onCameraSwitchDone(boolean isFront);

        void onCameraSwitchError(String msg);
    }

    private enum OpenReason {
        START,
        SWITCH,
        RESTART
    }

    private final Type type;
    /**
     * When true, the API is chosen from the hardware levels and type is ignored.
     */
    private final boolean policy;
    /**
     * Flipped by a switch on the camera thread and read from other threads, so it is volatile.
     */
    private volatile boolean front;
    private volatile CameraErrorListener errorListener;
    private volatile CameraSwitchListener switchListener;

    private final Object stateLock = new Object();
    /**
     * Taken from the surface texture helper in startCapture; it stays null until then, and
     * stopCapture treats null as never started.
     */
    private Handler handler;
    private CameraSession session;
    /**
     * True from a start, switch or format change until that open succeeds or fails, or until
     * stopCapture clears it; it turns away overlapping requests.
     */
    private boolean opening;
    private int width;
    private int height;
    private int frameRate;
    /**
     * Frames since the last freeze check; reset by each check and by each new session.
     */
    private int framesSinceCheck;
    /**
     * Incremented by stopCapture; an open callback that carries an older value is stale, and its
     * session is stopped.
     */
    private int openGeneration;

    private final CameraSession.Events events = new CameraSession.Events() {
        @Override
        public void onCameraError(String error) {
            CameraErrorListener listener = errorListener;
            if (listener != null) {
                listener.onCameraError(error);
            }
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            synchronized (stateLock) {
                // Counted under the same lock that freezeCheck uses to read and reset the counter.
                framesSinceCheck++;
            }
            VideoCapturerObserver observer = getVideoCapturerObserver();
            if (observer != null) {
                // Passes the requested frame rate, not the range the camera chose.
                observer.onFrameCaptured(frame, frameRate, front);
            }
        }
    };

    private final Runnable freezeCheck = new Runnable() {
        @Override
        public void run() {
            boolean frozen;
            synchronized (stateLock) {
                // With no session, capture has stopped or is reopening, so the check ends; the
                // next onDone schedules it again.
                if (session == null) {
                    return;
                }
                // Zero frames in the last period counts as a freeze; the counter restarts and the
                // next check is queued whether or not a freeze was found.
                frozen = framesSinceCheck == 0;
                framesSinceCheck = 0;
                handler.postDelayed(this, FREEZE_CHECK_MS);
            }
            // The listener is called outside the lock.
            CameraErrorListener listener = errorListener;
            if (frozen && listener != null) {
                listener.onCameraFreezed("Camera failure. No frames in " + FREEZE_CHECK_MS + " ms");
            }
        }
    };

    public CameraCapturer(boolean front, boolean policy) {
        // Without a type, Camera1 is used unless the policy selects the API.
        this(front, Type.CAMERA1, policy);
    }

    public CameraCapturer(boolean front, Type type, boolean policy) {
        this.front = front;
        this.type = type;
        this.policy = policy;
    }

    public void setListeners(CameraErrorListener errorListener, CameraSwitchListener switchListener) {
        this.errorListener = errorListener;
        this.switchListener = switchListener;
    }

    private boolean useCamera2() {
        // Below Lollipop, Camera1 is used whatever the type or the policy says.
        if (!Compatibility.runningOnLollipopOrHigher()) {
            return false;
        }
        return (policy ? preferredType(getContext()) : type) == Type.CAMERA2;
    }

    private static Type preferredType(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            for (String id : ids) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // Any camera at LEGACY level, or with no level reported, makes Camera1 the choice;
                // a device with one FULL camera and one LEGACY camera uses Camera1.
                if (level == null || level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    return Type.CAMERA1;
                }
            }
            // A device that lists no cameras falls back to Camera1, and so does any exception
            // while querying.
            return ids.length > 0 ? Type.CAMERA2 : Type.CAMERA1;
        } catch (Exception e) {
            return Type.CAMERA1;
        }
    }

    private String cameraName() {
        return (front ? "front" : "back") + " camera " + (useCamera2() ? "(camera2)" : "(camera1)");
    }

    @Override
    public void startCapture(int width, int height, int frameRate) {
        synchronized (stateLock) {
            // A second start while a session is running or opening is ignored with a warning.
            if (session != null || opening) {
                Trace.w(TAG, "camera already started");
                return;
            }
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            this.handler = getSurfaceTextureHelper().getHandler();
            opening = true;
            // opening is set before the post, so a switch or format change cannot queue another
            // open before this one finishes.
            handler.post(() -> openCamera(OpenReason.START));
        }
    }

    private void openCamera(OpenReason reason) {
        final int generation;
        synchronized (stateLock) {
            // stopCapture ran between the post and now, so this open is dropped
            if (!opening) {
                return;
            }
            // The generation captured here lets the callbacks tell whether stopCapture ran while
            // the camera was opening.
            generation = openGeneration;
        }
        CameraErrorListener listener = errorListener;
        if (listener != null) {
            // onCameraOpening is sent for start, switch and restart alike.
            listener.onCameraOpening(cameraName());
        }
        CameraSession.CreateCallback callback = new CameraSession.CreateCallback() {
            @Override
            public void onDone(CameraSession newSession) {
                boolean stale;
                synchronized (stateLock) {
                    stale = generation != openGeneration;
                    if (!stale) {
                        opening = false;
                        session = newSession;
                        framesSinceCheck = 0;
                        // Any pending check is removed before a new one is queued, so only one
                        // freeze check is pending.
                        handler.removeCallbacks(freezeCheck);
                        handler.postDelayed(freezeCheck, FREEZE_CHECK_MS);
                    }
                }
                if (stale) {
                    // A session that finished opening after stopCapture is stopped at once, and no
                    // listener hears about it.
                    newSession.stop();
                    return;
                }
                onOpened(reason);
            }

            @Override
            public void onFailure(String error) {
                synchronized (stateLock) {
                    // A failure from a superseded open is dropped without notifying anyone.
                    if (generation != openGeneration) {
                        return;
                    }
                    opening = false;
                }
                onOpenFailed(reason, error);
            }
        };
        if (useCamera2()) {
            // Camera2 receives the handler for its callbacks; Camera1 receives the helper for its
            // preview texture.
            Camera2Session.create(callback, events, getContext(), handler, front, width, height, frameRate);
        } else {
            Camera1Session.create(callback, events, getSurfaceTextureHelper(), front, width, height, frameRate);
        }
    }

    private void onOpened(OpenReason reason) {
        Trace.i(TAG, cameraName() + " opened");
        CameraErrorListener listener = errorListener;
        // A switch reports only to the switch listener; start and restart send onCameraOpened, and
        // only a start tells the observer that capture began.
        if (listener != null && reason != OpenReason.SWITCH) {
            listener.onCameraOpened();
        }
        if (reason == OpenReason.SWITCH) {
            CameraSwitchListener switched = switchListener;
            if (switched != null) {
                switched.onCameraSwitchDone(front);
            }
        } else if (reason == OpenReason.START && getVideoCapturerObserver() != null) {
            getVideoCapturerObserver().onCapturerStarted(true);
        }
    }

    private void onOpenFailed(OpenReason reason, String error) {
        Trace.e(TAG, cameraName() + " open failed: " + error);
        // A failed switch goes only to the switch listener, and the camera stays closed because
        // the old session was closed before the reopen.
        if (reason == OpenReason.SWITCH) {
            CameraSwitchListener switched = switchListener;
            if (switched != null) {
                switched.onCameraSwitchError(error);
            }
            return;
        }
        CameraErrorListener listener = errorListener;
        if (listener != null) {
            listener.onCameraError(error);
        }
        // Only a failed start tells the observer, and it passes false.
        if (reason == OpenReason.START && getVideoCapturerObserver() != null) {
            getVideoCapturerObserver().onCapturerStarted(false);
        }
    }

    /**
     * Stops the session on the camera thread; the caller's thread waits for it.
     */
    private boolean closeSession() {
        CameraSession closing;
        synchronized (stateLock) {
            // The session is taken out under the lock, so the control methods see null at once,
            // and it is stopped outside the lock.
            closing = session;
            session = null;
            if (handler != null) {
                handler.removeCallbacks(freezeCheck);
            }
        }
        if (closing == null) {
            // Returns false when nothing was open, so stopCapture does not report a stop for a
            // session that never existed.
            return false;
        }
        closing.stop();
        CameraErrorListener listener = errorListener;
        if (listener != null) {
            listener.onCameraClosed();
        }
        return true;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        Handler cameraHandler;
        synchronized (stateLock) {
            cameraHandler = handler;
            // Incrementing the generation before the blocking close makes any open still in flight
            // stale.
            openGeneration++;
            opening = false;
        }
        // Capture never started, so there is nothing to close.
        if (cameraHandler == null) {
            return;
        }
        // The caller waits while the session is closed on the camera thread; the observer is told
        // only when a session was actually open.
        ThreadUtils.runOnThreadBlocking(cameraHandler, () -> {
            if (closeSession() && getVideoCapturerObserver() != null) {
                getVideoCapturerObserver().onCapturerStopped();
            }
        });
    }

    /**
     * Reopens the running camera with the new format.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int frameRate) {
        synchronized (stateLock) {
            this.width = width;
            this.height = height;
            this.frameRate = frameRate;
            // With no running session, or with another open in flight, the new format is only
            // stored for the next open.
            if (session == null || opening) {
                return;
            }
            opening = true;
            handler.post(() -> {
                // The close and the reopen run back to back in one task on the camera thread.
                closeSession();
                openCamera(OpenReason.RESTART);
            });
        }
    }

    @Override
    public void dispose() {
        try {
            stopCapture();
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of throwing, because dispose declares no
            // exception.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns -1 when the camera is not running or is opening.
     */
    @Override
    public int switchCamera() {
        synchronized (stateLock) {
            if (session == null || opening) {
                return -1;
            }
            opening = true;
            handler.post(() -> {
                // The old camera is closed before front flips, so the reopen uses the other facing
                // and cameraName reports the new camera.
                closeSession();
                front = !front;
                openCamera(OpenReason.SWITCH);
            });
        }
        // 0 only means the switch was queued; the result arrives through the switch listener.
        return 0;
    }

    private CameraSession runningSession() {
        // The controls act on the session that is current at the time of the call; with none, they
        // do nothing or return the defaults below.
        synchronized (stateLock) {
            return session;
        }
    }

    @Override
    public void setZoom(int level) {
        CameraSession current = runningSession();
        if (current != null) {
            current.setZoom(level);
        }
    }

    @Override
    public int getCurrentZoom() {
        CameraSession current = runningSession();
        return current == null ? 0 : current.getZoom();
    }

    @Override
    public int getMaxZoom() {
        CameraSession current = runningSession();
        return current == null ? 0 : current.getMaxZoom();
    }

    @Override
    public int setFlash(boolean on) {
        CameraSession current = runningSession();
        // Returns -1 when no session is running, the same value a camera without a flash gives.
        return current == null ? -1 : current.setFlash(on);
    }

    @Override
    public void setMeteringAreas(float x, float y) {
        CameraSession current = runningSession();
        if (current != null) {
            current.setMeteringArea(x, y);
        }
    }

    @Override
    public void setFocusAreas(float x, float y) {
        CameraSession current = runningSession();
        if (current != null) {
            current.setFocusArea(x, y);
        }
    }
}
