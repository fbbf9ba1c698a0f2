/*
 * Takes packetized remote video for one session, unpacks each packet into a pooled frame, and
 * decodes and renders it on a dedicated handler thread through a native video bridge.
 * addIncomingFrame runs on the caller's thread: it unpacks, marks key frames, starts the worker if
 * needed, buffers the frame and posts the decode task. The task takes one frame per run, registers
 * the codec again on a key frame when the codec is marked dirty, renders, then posts itself again.
 * A non-null handler is the shared sign that the worker is running; stopWorker clears it before
 * native resources are released on that thread. Renderer swaps, the recording pointer and renderer
 * callbacks are moved onto the worker, while counters and stall time gather under statsLock until
 * getReceiveStats reads and resets them.
 */
package com.netease.nrtc.video.channel;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.netease.nrtc.config.ConfigKey;
import com.netease.nrtc.config.ConfigManager;
import com.netease.nrtc.filter.AudioFrameFilterRegistry;
import com.netease.nrtc.profile.ProfileHolder;
import com.netease.nrtc.stats.DecodeStatInfo;
import com.netease.nrtc.utility.video.VideoUtils;
import com.netease.nrtc.video.FrameQueue;
import com.netease.nrtc.video.ISnapshooter;
import com.netease.nrtc.video.SnapshotSaver;
import com.netease.nrtc.video.VideoFrame2;
import com.netease.nrtc.video.VideoNative;
import com.netease.nrtc.video.codec.CodecNames.CodecDescriptor;
import com.netease.nrtc.video.coding.VideoPacket.Unpacker;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.encoder.CodecManager;
import com.netease.nrtc.video.encoder.ReceiveStats;
import com.netease.nrtc.video.frame.FrameOutputQueue;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.render.GenericVideoRender;
import com.netease.nrtc.video.render.IVideoRender;
import com.netease.nrtc.video.render.NativeVideoRenderer;
import com.netease.nrtc.video.render.RendererEvents;
import com.netease.yunxin.base.annotation.GuardedBy;
import com.netease.yunxin.base.thread.ThreadChecker;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Acts as the snapshot callback and the renderer event sink, so snapshot results, render fps,
 * first-frame and resolution events come back here and are forwarded to the listener on the worker
 * thread.
 */
class VideoReceiver2 extends VideoReceiver implements SnapshotSaver.SnapshotCallback, RendererEvents {
    private String TAG = "VideoReceiver";
    /**
     * Shared by all instances so each worker thread gets a distinct numbered name.
     */
    private static AtomicInteger threadCounter = new AtomicInteger(0);
    private VideoNative nativeVideo = new VideoNative();
    /**
     * Read and written only inside the decode task, so the "ready for decoder" callback fires once
     * per receiver.
     */
    private boolean decoderFrameReady = false;
    /**
     * One-time trace flags set from addIncomingFrame; they are never reset, even when the worker
     * restarts.
     */
    private boolean firstFrameReceived = false;
    private boolean firstIFrameReceived = false;
    /**
     * Replaced by registerCodec on the worker; read under codecLock by isHardwareDecoding.
     */
    private CodecDescriptor codecMode = new CodecDescriptor(2);
    /**
     * Requested codec type; setVideoCodecType compares against it so setting the same value does
     * not force a codec re-registration.
     */
    private int videoCodecType = 5;
    /**
     * True means the next key frame re-registers the codec; it starts true so the first key frame
     * registers one, and stopWorker sets it again so a restarted worker does the same.
     */
    private boolean codecDirty = true;
    private final Object codecLock = new Object();
    /**
     * Set on each packet that passes the receiving check and read by the watchdog to detect an
     * idle stream.
     */
    private AtomicLong lastActivityTime = new AtomicLong(0);
    /**
     * Counts switches from hardware to software decoding; getDecodeStatInfo reads and zeroes it.
     */
    private AtomicInteger fallbackCount = new AtomicInteger(0);
    /**
     * Native wrapper around renderer, created and disposed only on the worker thread; its handle
     * is what the native decoder draws into.
     */
    @GuardedBy("rendererLock")
    private NativeVideoRenderer nativeRenderer = null;
    @GuardedBy("rendererLock")
    private IVideoRender renderer = null;
    private final Object rendererLock = new Object();
    private boolean receiving = false;
    private final Object receivingLock = new Object();
    private boolean rendering = false;
    private final Object renderingLock = new Object();
    private final Object sessionLock = new Object();
    private int deviceOrientation = 0;
    private final Object orientationLock = new Object();
    private HandlerThread workerThread;
    private Handler handler;
    private final Object workerLock = new Object();
    private boolean autoRotate = true;
    private final Object autoRotateLock = new Object();
    private final Object protocolLock = new Object();
    private final Object eglLock = new Object();
    private final Object nativeLock = new Object();
    /**
     * Kept so that a worker started later can apply the recording pointer in
     * updateWorkerResources.
     */
    @GuardedBy("nativeLock")
    private long nativeRecPtr;
    @GuardedBy("rendererLock")
    private boolean mirror;
    @GuardedBy("rendererLock")
    private int scalingType;
    @GuardedBy("statsLock")
    private long receivedFrameCount;
    @GuardedBy("statsLock")
    private long decodedFrameCount;
    @GuardedBy("statsLock")
    private int renderFps;
    /**
     * Sum of gaps longer than stallTimeoutMs between successful decodes, cleared on every
     * getReceiveStats call.
     */
    @GuardedBy("statsLock")
    private int stallTimeMs = 0;
    @GuardedBy("statsLock")
    private int frameWidth;
    @GuardedBy("statsLock")
    private int frameHeight;
    private final Object statsLock = new Object();
    /**
     * Wall-clock time of the last successful decode, zero until the first one; written by the
     * decode task and by getReceiveStats.
     */
    private long lastFrameTimeMs;
    /**
     * Passed unchanged to onCodecMismatch when the frame buffer rejects a frame.
     */
    private volatile int videoType = -1;
    /**
     * Created by setupEgl during codec registration and released with the other worker resources.
     */
    private EglBase eglBase;
    // Stops the worker when no frame has arrived for 30 seconds, otherwise checks again later.
    private Runnable watchdog = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            // Uses elapsedRealtime, which is not affected by wall-clock changes; for example a
            // last packet at 10,000 ms checked at 45,000 ms gives 35,000 > 30,000, so the worker
            // stops.
            if (now - VideoReceiver2.this.lastActivityTime.get() > 30000L) {
                Trace.i(VideoReceiver2.this.TAG, VideoReceiver2.this.getSessionId(), "worker died!");
                VideoReceiver2.this.stopWorker();
            } else {
                // Reposting only while the handler exists keeps a stopped worker from being
                // rescheduled.
                synchronized (VideoReceiver2.this.workerLock) {
                    if (VideoReceiver2.this.handler != null) {
                        VideoReceiver2.this.handler.postDelayed(this, 30000L);
                    }
                }
            }

        }
    };
    private Context context;
    private CaptureEventListener listener;
    private long sessionId;
    private int protocolVersion;
    private FrameOutputQueue<VideoFrame2> frameQueue;
    private FrameQueue frameBuffer;
    private FrameDecodeTask decodeTask;
    private ThreadChecker threadChecker;
    private Unpacker frameUnpacker;
    private final long stallTimeoutMs;
    private final ISnapshooter snapshooter;
    @GuardedBy("eglLock")
    private EglBase.Context sharedEglContext;

    /**
     * Only stores collaborators; no thread is started until the first accepted packet calls
     * startWorker.
     */
    VideoReceiver2(Context context, EglBase.Context sharedEglContext, FrameOutputQueue<VideoFrame2> frameQueue, CaptureEventListener listener, long sessionId, int protocolVersion) {
        // Gap in milliseconds above which time between decodes counts as a stall, 400 unless
        // configured.
        this.stallTimeoutMs = ConfigManager.get(ConfigKey.STALL_TIMEOUT_MS, 400).intValue();
        synchronized (this.workerLock) {
            this.context = context;
            this.listener = listener;
            this.sessionId = sessionId;
            this.protocolVersion = protocolVersion;
            this.frameQueue = frameQueue;
            this.frameBuffer = new FrameQueue();
            this.threadChecker = new ThreadChecker();
            this.frameUnpacker = new Unpacker();
            this.sharedEglContext = sharedEglContext;
            this.snapshooter = new SnapshotSaver(context, this);
            Trace.i(this.TAG, this.sessionId, "create receiver");
        }
    }

    private boolean isWorkerRunning() {
        synchronized (this.workerLock) {
            return this.handler != null;
        }
    }

    /**
     * Runs action on the worker thread and blocks the caller until it finishes. Returns false when
     * the worker is not running, the post fails, or the action throws, since Holder starts false.
     * It must not be called on the worker thread itself, because that thread would then wait on a
     * latch only it can release.
     */
    private boolean postAndWait(final Callable<Boolean> action) {
        final VideoReceiver2.Holder holder = new VideoReceiver2.Holder();
        final CountDownLatch latch = new CountDownLatch(1);
        boolean running = false;
        synchronized (this.workerLock) {
            if (this.handler != null) {
                running = this.handler.post(() -> {
                    VideoReceiver2.invokeAndSignal(holder, action, latch);
                });
            }
        }

        if (running) {
            // The latch is counted down after holder is written, so the read below sees the
            // worker's value.
            ThreadUtils.awaitUninterruptibly(latch);
        }

        return holder.value;
    }

    /**
     * Exceptions are swallowed so the latch is always released and the waiting caller cannot hang;
     * the holder then keeps false.
     */
    private static void invokeAndSignal(VideoReceiver2.Holder holder, Callable<Boolean> action, CountDownLatch latch) {
        try {
            holder.value = action.call();
        } catch (Exception ignored) {
        }

        latch.countDown();
    }

    private long getSessionId() {
        synchronized (this.sessionLock) {
            return this.sessionId;
        }
    }

    @Override
    public void enableReceiving(boolean receive) {
        Trace.i(this.TAG, this.getSessionId(), "enableReceiving ->" + receive);
        synchronized (this.receivingLock) {
            this.receiving = receive;
        }

        // Disabling stops the worker at once; enabling starts nothing, because the worker starts
        // lazily on the next accepted packet.
        if (!receive) {
            this.stopWorker();
        }

    }

    @Override
    public void setVideoType(int type) {
        this.videoType = type;
        Trace.i(this.TAG, this.getSessionId(), "video type ->" + type);
    }

    @Override
    public void enableRendering(boolean render) {
        Trace.i(this.TAG, this.getSessionId(), "enableRending ->" + render);
        synchronized (this.renderingLock) {
            this.rendering = render;
        }
    }

    public boolean isRendering() {
        synchronized (this.renderingLock) {
            return this.rendering;
        }
    }

    @Override
    public boolean isReceiving() {
        synchronized (this.receivingLock) {
            return this.receiving;
        }
    }

    @Override
    public void setDeviceOrientation(int orientation) {
        Trace.i(this.TAG, this.getSessionId(), "setDeviceOrientation ->" + orientation);
        synchronized (this.orientationLock) {
            this.deviceOrientation = orientation;
        }
    }

    private int getDeviceOrientation() {
        synchronized (this.orientationLock) {
            return this.deviceOrientation;
        }
    }

    @Override
    public void setAutoRotate(boolean autoRotate) {
        Trace.i(this.TAG, this.getSessionId(), "set video auto rotate");
        synchronized (this.autoRotateLock) {
            this.autoRotate = autoRotate;
        }
    }


    private boolean isAutoRotate() {
        synchronized (this.autoRotateLock) {
            return this.autoRotate;
        }
    }

    @Override
    public boolean snapshot() {
        // Needs both flags and a bound renderer; true only means the request was handed to the
        // renderer, and the outcome arrives later through onSnapshot.
        if (this.isReceiving() && this.isRendering()) {
            synchronized (this.rendererLock) {
                return this.renderer != null ? this.renderer.snapshot(this.snapshooter) : false;
            }
        } else {
            return false;
        }
    }

    /**
     * Idempotent: a second call while the handler exists returns immediately, so addIncomingFrame
     * can call it for every packet.
     */
    private void startWorker() {
        synchronized (this.workerLock) {
            if (this.handler != null) {
                return;
            }

            // Negative Android thread priority values rank above the default of 0, which favours
            // decoding over ordinary background work.
            this.workerThread = new HandlerThread("nrtc_video_receiver_" + threadCounter.getAndAdd(1), -8);
            this.workerThread.start();
            this.handler = new Handler(this.workerThread.getLooper());
            this.decodeTask = new FrameDecodeTask();
            // Placed at the front of the queue so the native video, renderer handle and thread
            // checker are ready before the first decode task runs.
            this.handler.postAtFrontOfQueue(() -> {
                this.updateWorkerResources();
            });
        }

        // Runs only on a real start and discards frames left in the buffer from an earlier worker,
        // so decoding never resumes on stale data.
        this.frameQueue.recycleAll(this.frameBuffer.drain());
        synchronized (this.workerLock) {
            // Checked again because stopWorker may have cleared the handler while the buffer was
            // being drained outside the lock.
            if (this.handler != null) {
                this.handler.postDelayed(this.decodeTask, 10L);
                this.handler.postDelayed(this.watchdog, 30000L);
            }
        }

        Trace.i(this.TAG, this.getSessionId(), "start worker");
    }

    /**
     * Runs on the worker thread. It binds the thread checker to this thread so later checks in
     * registerCodec and the decode task pass, initializes native video for the session, binds the
     * current renderer or a zero handle, and applies any recording pointer stored before the
     * worker existed.
     */
    private void updateWorkerResources() {
        this.threadChecker.attachThread();
        this.nativeVideo.initialize(this.getSessionId());
        synchronized (this.rendererLock) {
            if (this.renderer != null) {
                this.nativeRenderer = new NativeVideoRenderer(this.renderer);
                this.nativeVideo.setRenderHandle(this.nativeRenderer.nativeVideoRenderer);
            } else {
                this.nativeVideo.setRenderHandle(0L);
                if (this.nativeRenderer != null) {
                    this.nativeRenderer.dispose();
                    this.nativeRenderer = null;
                }
            }
        }

        synchronized (this.nativeLock) {
            this.nativeVideo.enableAVRecording(this.nativeRecPtr);
        }
    }

    /**
     * Cancels the decode loop, drops the watchdog, and hands releaseWorkerResources to the worker,
     * then clears the handler so later posts from other methods are skipped. It marks the codec
     * dirty so a restart registers again, waits at most 200 ms for the release, and then quits the
     * looper whether or not the release finished.
     */
    private void stopWorker() {
        Trace.i(this.TAG, this.getSessionId(), "try stop worker");
        CountDownLatch latch = new CountDownLatch(1);
        HandlerThread thread;
        synchronized (this.workerLock) {
            if (this.handler == null) {
                Trace.i(this.TAG, this.sessionId, "worker is already stopped");
                return;
            }

            // Cancelling first makes a decode loop already running exit after its current frame
            // instead of posting itself again.
            this.decodeTask.cancel();
            this.handler.removeCallbacks(this.watchdog);
            ThreadUtils.runOnThread(this.handler, () -> {
                this.releaseWorkerResources(latch);
            });
            this.handler = null;
            thread = this.workerThread;
        }

        synchronized (this.codecLock) {
            this.codecDirty = true;
        }

        ThreadUtils.awaitUninterruptibly(latch, 200L);
        thread.quit();
        Trace.i(this.TAG, this.getSessionId(), "stop worker done");
    }

    /**
     * Unbinds the render handle before disposing native video and the native renderer so the
     * decoder cannot draw into a freed renderer; the latch is counted down only after all
     * resources, EGL included, are gone.
     */
    private void releaseWorkerResources(CountDownLatch latch) {
        this.nativeVideo.setRenderHandle(0L);
        this.nativeVideo.dispose();
        if (this.nativeRenderer != null) {
            this.nativeRenderer.dispose();
            this.nativeRenderer = null;
        }

        if (this.eglBase != null) {
            this.eglBase.release();
            this.eglBase = null;
        }

        // Detaching lets a later worker thread attach the checker afresh.
        this.threadChecker.detachThread();
        latch.countDown();
    }

    @Override
    public void setProtocolVersion(int protocolVersion) {
        Trace.i(this.TAG, this.getSessionId(), "set protocol ver -> " + protocolVersion);
        synchronized (this.protocolLock) {
            this.protocolVersion = protocolVersion;
        }
    }

    private int getProtocolVersion() {
        synchronized (this.protocolLock) {
            return this.protocolVersion;
        }
    }

    @Override
    public void setVideoCodecType(int codecType) {
        Trace.i(this.TAG, this.getSessionId(), "set video codec type -> " + codecType);
        synchronized (this.codecLock) {
            // Only a real change marks the codec dirty; the new type takes effect on the next key
            // frame the decode task handles.
            if (this.videoCodecType != codecType) {
                this.videoCodecType = codecType;
                this.codecDirty = true;
            }

        }
    }

    @Override
    public void refreshVideoCodec() {
        // Forces the codec to be registered again on the next key frame without changing the
        // requested type.
        Trace.i(this.TAG, this.getSessionId(), "refresh video codec");
        synchronized (this.codecLock) {
            this.codecDirty = true;
        }
    }

    @Override
    public void dispose() {
        // Stops the worker before clearing the flags; the stopWorker call inside
        // enableReceiving(false) then returns early because the handler is already null.
        this.stopWorker();
        this.enableReceiving(false);
        this.enableRendering(false);
        synchronized (this.rendererLock) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }
        }

        // Returns any frames still buffered to the pool, since no worker is left to consume them.
        this.frameQueue.recycleAll(this.frameBuffer.drain());
        Trace.i(this.TAG, this.getSessionId(), "dispose receiver");
    }

    @Override
    public void addIncomingFrame(int sequenceNumber, byte[] data, int length, boolean lastPacket) {
        // Packets are dropped without touching the pool while receiving is off or data is null.
        if (isReceiving()) {
            if (data == null) {
                return;
            }

            long receiveTime = SystemClock.elapsedRealtime();
            this.lastActivityTime.set(receiveTime);
            // Pooled frame sized for this packet; every failure path below hands it back with
            // release.
            VideoFrame2 receivedFrame = this.frameQueue.acquire(length);
            // The listener is told about received frames only when the registry decides this one
            // should be reported, not for every packet.
            if (AudioFrameFilterRegistry.getInstance().shouldReport(this.getSessionId(), 1)) {
                this.listener.onFrameReceived(this.getSessionId());
            }

            if (!this.firstFrameReceived) {
                Trace.i(this.TAG, "onFirstFrameReceived ->" + this.sessionId);
                this.firstFrameReceived = true;
            }

            int ret = this.frameUnpacker.unpack(data, length, receivedFrame, this.getProtocolVersion());
            // A non-positive unpack result means the packet could not be parsed, so the frame goes
            // back to the pool and nothing is queued.
            if (ret <= 0) {
                Trace.i(this.TAG, "addInComingFrame unpack err ->" + this.sessionId);
                this.frameQueue.release(receivedFrame);
            } else {
                ProfileHolder.getBackend().beginSectionWithId("summary", "sdk_receive", String.valueOf(this.getSessionId()), String.valueOf(receivedFrame.timestamp), 100);
                receivedFrame.sequenceId = sequenceNumber;
                receivedFrame.receiveTimeMs = receiveTime;
                receivedFrame.lastPacket = lastPacket;
                // Packets from protocol version 0 or lower carry no frame type, so it is inferred
                // from the NAL header read at offset 20 of the raw packet.
                if (this.getProtocolVersion() <= 0) {
                    receivedFrame.frameType = (byte) (this.isIdrFrame(data, 20) ? 1 : 0);
                }

                receivedFrame.keyFrame = 1 == receivedFrame.frameType;
                if (!this.firstIFrameReceived && receivedFrame.keyFrame) {
                    Trace.i(this.TAG, "onFirstIFrameReceived ->" + this.sessionId);
                    this.firstIFrameReceived = true;
                }

                // Started before the offer so a worker exists to consume the frame; on the first
                // packet this also queues the resource setup ahead of decoding.
                this.startWorker();
                ret = this.frameBuffer.offer(receivedFrame);
                // Nonzero offer results reject the frame: -1 means the buffer is full, so
                // everything buffered is discarded and the listener told; -2 reports a codec
                // mismatch with videoType. In both cases the rejected frame returns to the pool.
                if (ret != 0) {
                    if (ret == -1) {
                        this.frameQueue.recycleAll(this.frameBuffer.drain());
                        if (this.listener != null) {
                            this.listener.onBufferFull(this.sessionId);
                        }
                    }

                    if (ret == -2 && this.listener != null) {
                        this.listener.onCodecMismatch(this.sessionId, this.videoType);
                    }

                    this.frameQueue.release(receivedFrame);
                } else {
                    // The received count grows only for frames actually queued for decoding.
                    this.postToWorker(this.decodeTask);
                    synchronized (this.statsLock) {
                        ++this.receivedFrameCount;
                    }
                }
            }
        }
    }

    private void postToWorker(Runnable action) {
        synchronized (this.workerLock) {
            if (this.handler != null) {
                // Removing a pending copy first keeps at most one queued instance of the same
                // runnable, so bursts of packets do not stack up decode tasks.
                this.handler.removeCallbacks(action);
                this.handler.post(action);
            }

        }
    }

    // Reads the NAL unit type after the 4-byte start code; type 1 is a non-IDR slice.
    private boolean isIdrFrame(byte[] data, int idx) {
        // Example: a header byte 0x65 gives 0x65 & 31 = 5, so true; 0x41 gives 1, so false; 0x67
        // gives 7, which also counts as true because only type 1 is excluded.
        return 1 != (data[idx + 4] & 31);
    }

    /**
     * Worker-only. Picks a codec for the requested type and frame size, enables texture decoding
     * when the codec uses textures or the config forces it, and creates an EGL context shared with
     * sharedEglContext in that case. It then records a codec id such as name plus "_tex" or "_buf"
     * plus the session, and returns the native registration result, where the decode task treats
     * anything but 0 as failure.
     */
    private int registerCodec(int width, int height) {
        this.threadChecker.checkIsOnValidThread();
        this.codecMode = CodecManager.selectCodec(this.videoCodecType, width, height);
        boolean withTexture = this.codecMode.usesTexture();
        if (withTexture || ConfigManager.get(ConfigKey.FORCE_TEXTURE_DECODE, false)) {
            withTexture = true;
        }

        if (withTexture) {
            synchronized (this.eglLock) {
                this.setupEgl(this.sharedEglContext);
            }
        }

        String codecId = this.codecMode.getCodecName() + (withTexture ? "_tex" : "_buf") + "_" + this.sessionId;
        ProfileHolder.getWriter().record(codecId);
        Trace.i(this.TAG, "register codec:" + codecId + "@" + width + "x" + height);
        return this.nativeVideo.setReceiveCodec(this.codecMode.getCodecType(), width, height);
    }

    @Override
    public boolean isHardwareDecoding() {
        // The lock matters because the decode task replaces codecMode under codecLock during
        // registration.
        synchronized (this.codecLock) {
            return CodecManager.isHardwareType(this.codecMode.getCodecType());
        }
    }

    /**
     * A renderer already attached to this session is not replaced: an external one returns true as
     * is, and a built-in one only gets new mirror and scaling settings. One attached to another
     * session throws. A new renderer is attached, initialized, swapped in under rendererLock with
     * the old one released, and, if the worker runs, bound to native video on the worker while
     * this call waits. Passing null just releases the current renderer.
     */
    @Override
    public boolean setupRenderer(IVideoRender newRenderer, boolean mirror, int scalingType) {
        Trace.i(this.TAG, this.getSessionId(), "setup renderer");
        GenericVideoRender renderLayout;
        if (newRenderer != null) {
            if (newRenderer.isAttachedToSession()) {
                if (newRenderer.getAttachedSession() != this.getSessionId()) {
                    throw new RuntimeException("render session conflict!");
                }

                if (newRenderer.isExternalRender()) {
                    Trace.i(this.TAG, this.getSessionId(), "setup renderer done");
                    return true;
                }

                renderLayout = (GenericVideoRender) newRenderer;
                renderLayout.setMirror(mirror);
                renderLayout.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                renderLayout.refreshLayout();
                Trace.i(this.TAG, this.getSessionId(), "setup renderer done");
                return true;
            }

            if (!newRenderer.attachToSession(this.getSessionId())) {
                Trace.e(this.TAG, this.getSessionId(), "try attachToSession session error");
                return false;
            }

            if (newRenderer.isExternalRender()) {
                if (!newRenderer.initialize()) {
                    Trace.e(this.TAG, this.getSessionId(), "render init error");
                    return false;
                }
            } else {
                renderLayout = (GenericVideoRender) newRenderer;
                // Built-in renderers share the receiver's EGL context and report their events back
                // to this object.
                renderLayout.init(this.sharedEglContext, this);
                renderLayout.setMirror(mirror);
                renderLayout.setScalingType(VideoUtils.videoScalingTypeToGlScalingType(scalingType));
                renderLayout.refreshLayout();
            }
        }

        synchronized (this.rendererLock) {
            if (this.renderer != null) {
                this.renderer.release();
                this.renderer = null;
            }

            this.renderer = newRenderer;
            if (newRenderer != null) {
                this.mirror = mirror;
                this.scalingType = scalingType;
            }
        }

        final CountDownLatch latch = new CountDownLatch(1);
        boolean posted;
        synchronized (this.workerLock) {
            // With no worker the renderer is only stored; updateWorkerResources binds it when the
            // worker starts.
            if (this.handler == null) {
                return true;
            }

            // Put at the front of the queue so the next decoded frame already targets the new
            // renderer.
            posted = this.handler.postAtFrontOfQueue(() -> {
                this.updateRendererOnWorker(latch);
            });
        }

        // A failed post returns false even though the new renderer is already stored and will be
        // bound on the next worker start.
        if (posted) {
            ThreadUtils.awaitUninterruptibly(latch);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unbinds the native handle before disposing the old native renderer, then wraps the current
     * renderer, or leaves the handle at 0 when there is none.
     */
    private void updateRendererOnWorker(CountDownLatch latch) {
        synchronized (this.rendererLock) {
            this.nativeVideo.setRenderHandle(0L);
            if (this.nativeRenderer != null) {
                this.nativeRenderer.dispose();
                this.nativeRenderer = null;
            }

            if (this.renderer != null) {
                this.nativeRenderer = new NativeVideoRenderer(this.renderer);
                this.nativeVideo.setRenderHandle(this.nativeRenderer.nativeVideoRenderer);
            }
        }

        latch.countDown();
    }

    @Override
    public boolean enableAVRecording(final long nativeRecPtr) {
        synchronized (this.nativeLock) {
            this.nativeRecPtr = nativeRecPtr;
        }

        return !this.isWorkerRunning() || this.postAndWait(() -> {
            return this.callNativeRender(nativeRecPtr);
        });
    }

    private Boolean callNativeRender(long ptr) throws Exception {
        return this.nativeVideo.enableAVRecording(ptr);
    }

    @Override
    public void onSnapshot(boolean success, String path) {
        // Callbacks are moved onto the worker thread and dropped silently once the worker has
        // stopped.
        synchronized (this.workerLock) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.notifySnapshot(success, path);
                });
            }

        }
    }

    private void notifySnapshot(boolean success, String path) {
        if (this.listener != null) {
            this.listener.onSnapshotTaken(this.sessionId, success, path);
        }

    }

    @Override
    public void onRenderFps(final int fps) {
        // The fps is stored for getReceiveStats even when no worker is left to forward it.
        synchronized (this.statsLock) {
            this.renderFps = fps;
        }

        synchronized (this.workerLock) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.notifyRenderFps(fps);
                });
            }

        }
    }

    private void notifyRenderFps(int fps) {
        if (this.listener != null) {
            this.listener.onRenderFps(this.getSessionId(), fps);
        }

    }

    @Override
    public void onFirstFrameRendered() {
        synchronized (this.workerLock) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.notifyFirstFrameRendered();
                });
            }

        }
    }

    private void notifyFirstFrameRendered() {
        if (this.listener != null) {
            this.listener.onFirstFrameRendered(this.getSessionId());
        }

    }

    @Override
    public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
        // Resolution is recorded for stats before the listener is notified on the worker.
        synchronized (this.statsLock) {
            this.frameWidth = videoWidth;
            this.frameHeight = videoHeight;
        }

        synchronized (this.workerLock) {
            if (this.handler != null) {
                this.handler.post(() -> {
                    this.notifyResolutionChanged(videoWidth, videoHeight, rotation);
                });
            }

        }
    }

    private void notifyResolutionChanged(int videoWidth, int videoHeight, int rotation) {
        if (this.listener != null) {
            this.listener.onResolutionChanged(this.getSessionId(), videoWidth, videoHeight, rotation);
        }

    }

    @Override
    public DecodeStatInfo getDecodeStatInfo() {
        // Augments the native decode stats with the current codec type and the fallbacks counted
        // since the previous call; getAndSet(0) restarts that count from zero.
        DecodeStatInfo statInfo = this.nativeVideo.queryDecodeStat();
        if (statInfo != null) {
            CodecDescriptor codec = this.codecMode;
            statInfo.setDecodeCost(codec != null ? codec.getCodecType() : 2);
            statInfo.setDecodeCount(this.fallbackCount.getAndSet(0));
        }

        return statInfo;
    }

    /**
     * Replaces any existing EGL base so repeated codec registrations do not keep the old one, then
     * gives the new context to native video for hardware acceleration.
     */
    private void setupEgl(EglBase.Context context) {
        if (this.eglBase != null) {
            Trace.e(this.TAG, "Egl context already set.");
            this.eglBase.release();
            this.eglBase = null;
        }

        this.eglBase = EglBase.create(context);
        this.nativeVideo.applyHwAcceleration(this.eglBase.getEglBaseContext());
    }

    @Override
    public ReceiveStats getReceiveStats() {
        ReceiveStats data = new ReceiveStats();
        synchronized (this.statsLock) {
            data.renderFps = this.renderFps;
            data.frameWidth = this.frameWidth;
            data.frameHeight = this.frameHeight;
            data.decodedPackets = this.decodedFrameCount;
            data.receivedPackets = this.receivedFrameCount;
            long curTs = System.currentTimeMillis();
            if (curTs - this.lastFrameTimeMs > this.stallTimeoutMs) {
                this.stallTimeMs = (int) (this.stallTimeMs + (curTs - this.lastFrameTimeMs));
                this.lastFrameTimeMs = curTs;
            }

            data.stallTimeMs = this.stallTimeMs > 2000 ? 2000 : this.stallTimeMs;
            this.stallTimeMs = 0;
            return data;
        }
    }

    /**
     * Decodes at most one buffered frame per run and posts itself again, so renderer swaps and
     * callbacks queued on the worker run between frames.
     */
    private class FrameDecodeTask implements Runnable {
        private int lastDecodeResult;
        /**
         * Atomic because stopWorker sets it from another thread while the worker thread reads it.
         */
        private AtomicBoolean cancelled;

        private FrameDecodeTask() {
            this.lastDecodeResult = -1;
            this.cancelled = new AtomicBoolean(false);
        }

        void cancel() {
            this.cancelled.set(true);
        }

        /**
         * Frames with no usable size are released and skipped inside the loop; the first decodable
         * frame ends the run after it posts the task again.
         */
        @Override
        public void run() {
            VideoReceiver2.this.threadChecker.checkIsOnValidThread();

            while (!this.cancelled.get()) {
                VideoFrame2 frame = VideoReceiver2.this.frameBuffer.poll();
                if (frame == null) {
                    return;
                }

                ProfileHolder.getBackend().endSectionWithId("receive", "receive_post", String.valueOf(VideoReceiver2.this.getSessionId()), String.valueOf(frame.sequenceId));
                int rotation = 0;
                if (VideoReceiver2.this.isAutoRotate()) {
                    // Combines device orientation, frame rotation and display rotation into
                    // 0..359. Example: device 90, frame 90, display 0 gives (270 + 90 + 0) % 360 =
                    // 0. The inner % applies only to the display term.
                    rotation = (360 - VideoReceiver2.this.getDeviceOrientation() + frame.rotation + (360 - VideoUtils.getDisplayRotation(VideoReceiver2.this.context)) % 360) % 360;
                }

                // Frames with a non-positive area are dropped before the codec or the
                // decoder-ready callback sees them.
                if (frame.width * frame.height <= 0) {
                    VideoReceiver2.this.frameQueue.release(frame);
                    continue;
                }

                if (!VideoReceiver2.this.decoderFrameReady) {
                    Trace.i(VideoReceiver2.this.TAG, "onFirstFrameReadyForDecoder ->" + VideoReceiver2.this.sessionId);
                    if (VideoReceiver2.this.listener != null) {
                        VideoReceiver2.this.listener.onFirstFrameReadyForDecoder(VideoReceiver2.this.getSessionId());
                    }

                    VideoReceiver2.this.decoderFrameReady = true;
                }

                // The codec is registered only on a key frame while dirty, so frames before that
                // key frame are decoded with whatever codec was registered earlier.
                synchronized (VideoReceiver2.this.codecLock) {
                    if (VideoReceiver2.this.codecDirty) {
                        if (frame.keyFrame) {
                            if (VideoReceiver2.this.registerCodec(frame.width, frame.height) != 0) {
                                Trace.e(VideoReceiver2.this.TAG, VideoReceiver2.this.getSessionId(), "register codec failed!");
                                // On a failed hardware registration, hardware and texture decoding
                                // are switched off globally in CodecManager and registration is
                                // tried once more; its result is not checked, and dirty is cleared
                                // either way.
                                if (CodecManager.isHardwareType(VideoReceiver2.this.codecMode.getCodecType())) {
                                    VideoReceiver2.this.fallbackCount.incrementAndGet();
                                    Trace.e(VideoReceiver2.this.TAG, VideoReceiver2.this.getSessionId(), "codec fallback to sw!");
                                    CodecManager.setHwDecodeEnabled(false);
                                    CodecManager.setTextureDecodeEnabled(false);
                                    VideoReceiver2.this.registerCodec(frame.width, frame.height);
                                }
                            }

                            VideoReceiver2.this.codecDirty = false;
                        }
                    }
                }

                // With rendering off, the frame skips the native call yet counts as decoded with
                // result 0.
                if (VideoReceiver2.this.isRendering()) {
                    this.lastDecodeResult = VideoReceiver2.this.nativeVideo.renderRemoteFrame(frame.data, frame.dataLen, frame.keyFrame, frame.width, frame.height, rotation, frame.timestamp, frame.lastPacket);
                } else {
                    this.lastDecodeResult = 0;
                }

                if (this.lastDecodeResult < 0) {
                    // Result -13 from a hardware decoder triggers the same global fallback to
                    // software and marks the codec dirty, so the next key frame registers a
                    // software codec.
                    if (VideoReceiver2.this.isHardwareDecoding() && this.lastDecodeResult == -13) {
                        VideoReceiver2.this.fallbackCount.incrementAndGet();
                        CodecManager.setHwDecodeEnabled(false);
                        CodecManager.setTextureDecodeEnabled(false);
                        synchronized (VideoReceiver2.this.codecLock) {
                            VideoReceiver2.this.codecDirty = true;
                        }
                    }
                } else {
                    long ts = System.currentTimeMillis();
                    // Seeding the timestamp on the first success means no stall is counted before
                    // any frame was shown.
                    if (VideoReceiver2.this.lastFrameTimeMs == 0L) {
                        VideoReceiver2.this.lastFrameTimeMs = ts;
                    }

                    synchronized (VideoReceiver2.this.statsLock) {
                        // Example with a 400 ms timeout: a 650 ms gap adds 650 to the stall time,
                        // while a 300 ms gap adds nothing.
                        if (ts - VideoReceiver2.this.lastFrameTimeMs > VideoReceiver2.this.stallTimeoutMs) {
                            VideoReceiver2.this.stallTimeMs = (int) (VideoReceiver2.this.stallTimeMs + (ts - VideoReceiver2.this.lastFrameTimeMs));
                        }

                        ++VideoReceiver2.this.decodedFrameCount;
                    }

                    VideoReceiver2.this.lastFrameTimeMs = ts;
                }

                // The frame goes back to the pool whatever the decode result was.
                VideoReceiver2.this.frameQueue.release(frame);
                // Posting again only while not cancelled lets stopWorker end the chain; the break
                // limits each run to one decoded frame.
                if (!this.cancelled.get()) {
                    VideoReceiver2.this.postToWorker(this);
                }
                break;
            }

        }
    }

    /**
     * Mutable box for a result produced on the worker; false stays when the action throws or never
     * runs.
     */
    private static class Holder {
        public boolean value;

        private Holder() {
        }
    }
}
