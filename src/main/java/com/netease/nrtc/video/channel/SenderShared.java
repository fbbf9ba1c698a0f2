/*
 * Holds the sending-side video state that the sender components share: the capture timestamp, the
 * EGL context, the orientations, per-profile support, limit and bitrate maps, codec info, the
 * quality level and the frame-filter flags. The setters for active state, profile support, codec
 * and quality level read the old value, store the new one, and then notify the registered
 * SenderListener instances while holding rwLock's read lock, so no listener can be added or
 * removed during a notification pass. Most profile state is guarded by stateLock, the timestamp
 * and EGL context each have their own lock, and the frame-filter flags are atomics. A profile's
 * bitrate reaches the encoder only when that profile is the local best profile and a bitrate has
 * been stored for it, whichever of setLocalBestProfile or setProfileBitrate runs second.
 */
package com.netease.nrtc.video.channel;

import com.netease.nrtc.sdk.video.VideoFrame;
import com.netease.nrtc.video.encoder.CaptureEventListener;
import com.netease.nrtc.video.gl.EglBase;
import com.netease.nrtc.video.gl.SurfaceTextureHelper;
import com.netease.yunxin.base.trace.Trace;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class SenderShared {

    /**
     * timeLock guards only timestamp and contextLock guards only eglContext, so reading either one
     * never waits on stateLock or on the other lock.
     */
    private final Object timeLock = new Object();
    private EglBase.Context eglContext = null;
    private final Object contextLock = new Object();
    private long timestamp;
    private boolean enabled = true;
    private boolean running;

    /**
     * Both orientation fields are volatile and written without a lock, so a reader on another
     * thread sees the latest int that was written.
     */
    private volatile int deviceOrientation = 0;
    private volatile int captureOrientation = 0;

    /**
     * The three maps are keyed by send profile and are read and written inside stateLock blocks. A
     * profile that is absent from profileSupported is reported as unsupported.
     */
    private Map<SenderManager.SendProfile, Boolean> profileSupported = new HashMap<>();
    private Map<SenderManager.SendProfile, Integer> profileLimits = new HashMap<>();
    private Map<SenderManager.SendProfile, Integer> profileBitrates = new HashMap<>();

    private int protocolVersion = 2;
    private CodecInfo codecInfo = new CodecInfo();
    private int qualityLevel = 0;
    private AtomicBoolean frameFilter = new AtomicBoolean(false);
    private AtomicBoolean frameFilterNew = new AtomicBoolean(false);
    /**
     * The format starts at 1, and setFrameFilterFormat accepts only 1 or 13.
     */
    private AtomicInteger frameFilterFormat = new AtomicInteger(1);

    /**
     * This field is written under stateLock but is also volatile, because applyProfileBitrate
     * compares against it without taking the lock.
     */
    private volatile SenderManager.SendProfile localBestProfile = SenderManager.SendProfile.Unknown;
    private boolean localRecordEnabled = false;

    private boolean active = false;
    private final Object stateLock = new Object();

    /**
     * The list is a plain LinkedList. Adds and removes run under the write lock and notification
     * loops run under the read lock, so several notifications may iterate at once, but never while
     * the list is being changed.
     */
    private final List<SenderListener> listeners = new LinkedList<>();
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();

    private final CaptureEventListener encoder;
    private final VideoSenderRec sender;

    /**
     * Callbacks run on the thread that called the matching setter, inside the read lock.
     * ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so a callback that calls
     * addListener or removeListener on the same thread would block.
     */
    public interface SenderListener {
        void onQualityLevelChanged(int newLevel, int oldLevel);

        void onProfileSupportChanged(SenderManager.SendProfile profile, boolean supported, boolean oldSupport);

        void onCodecChanged(CodecInfo codecInfo);

        void onActiveChanged(boolean active, boolean wasActive);
    }

    SenderShared(CaptureEventListener senderEncoder, VideoSenderRec sender) {
        this.encoder = senderEncoder;
        this.sender = sender;
    }

    public CaptureEventListener getEncoder() {
        return this.encoder;
    }

    void addListener(SenderListener listener) {
        rwLock.writeLock().lock();
        listeners.add(listener);
        rwLock.writeLock().unlock();
    }

    void removeListener(SenderListener listener) {
        rwLock.writeLock().lock();
        listeners.remove(listener);
        rwLock.writeLock().unlock();
    }

    /**
     * The unlock is in finally, so a listener that throws still releases the read lock.
     */
    private void runWithReadLock(Runnable runnable) {
        rwLock.readLock().lock();
        try {
            runnable.run();
        } finally {
            rwLock.readLock().unlock();
        }
    }

    public long getTimestamp() {
        synchronized (timeLock) {
            return this.timestamp;
        }
    }

    public void setTimestamp(long timestamp) {
        synchronized (timeLock) {
            this.timestamp = timestamp;
        }
    }

    public EglBase.Context getEglContext() {
        synchronized (contextLock) {
            return this.eglContext;
        }
    }

    public void setEglContext(EglBase.Context eglContext) {
        synchronized (contextLock) {
            this.eglContext = eglContext;
        }
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getRunning() {
        return this.running;
    }

    void setRunning(boolean running) {
        this.running = running;
    }

    void setDeviceOrientation(int deviceOrientation) {
        this.deviceOrientation = deviceOrientation;
        Trace.i("SenderShared", "device orientation->" + deviceOrientation);
    }

    int getDeviceOrientation() {
        return this.deviceOrientation;
    }

    void setCaptureOrientation(int captureOrientation) {
        this.captureOrientation = captureOrientation;
        Trace.i("SenderShared", "set capture orientation->" + captureOrientation);
    }

    int getCaptureOrientation() {
        return this.captureOrientation;
    }

    boolean isActive() {
        synchronized (stateLock) {
            return this.active;
        }
    }

    /**
     * The old value is read and the new one written in one stateLock block, so wasActive pairs
     * with exactly this update. Listeners are notified even when active equals wasActive.
     */
    public void setActive(boolean active) {
        final boolean wasActive;
        synchronized (stateLock) {
            wasActive = this.active;
            this.active = active;
        }
        runWithReadLock(() -> SenderShared.this.notifyActiveChanged(active, wasActive));
    }

    private void notifyActiveChanged(boolean active, boolean wasActive) {
        for (SenderListener sListener : listeners) {
            sListener.onActiveChanged(active, wasActive);
        }
    }

    /**
     * Returns true only when recording is enabled and the profile is the current best one. For
     * example, with recording enabled and best profile X, asking about Y returns false.
     */
    boolean isLocalProfileRecorded(SenderManager.SendProfile profile) {
        synchronized (stateLock) {
            return this.localRecordEnabled && profile == this.localBestProfile;
        }
    }

    boolean isLocalRecordEnabled() {
        synchronized (stateLock) {
            return this.localRecordEnabled;
        }
    }

    SenderManager.SendProfile getLocalBestProfile() {
        synchronized (stateLock) {
            return this.localBestProfile;
        }
    }

    /**
     * The profile is stored before applyProfile runs because applyProfileBitrate returns early
     * unless the profile equals localBestProfile.
     */
    void setLocalBestProfile(SenderManager.SendProfile localBestProfile) {
        // update local best profile
        synchronized (stateLock) {
            Trace.i("SenderShared", "set local best profile -> " + localBestProfile);
            this.localBestProfile = localBestProfile;
        }
        applyProfile(localBestProfile);
    }

    void setLocalRecordEnabled(boolean enable) {
        synchronized (stateLock) {
            Trace.i("SenderShared", "enable local record -> " + enable);
            this.localRecordEnabled = enable;
        }
    }

    boolean isProfileSupported(SenderManager.SendProfile profile) {
        synchronized (stateLock) {
            Boolean supported = profileSupported.get(profile);
            return supported != null && supported;
        }
    }

    /**
     * Unknown never pushes a bitrate, so setting Unknown as the best profile leaves the encoder's
     * bitrate as it was.
     */
    private void applyProfile(SenderManager.SendProfile profile) {
        if (profile != SenderManager.SendProfile.Unknown) {
            applyProfileBitrate(profile);
        }
    }

    /**
     * oldSupport is null for a profile that was never set, and the notifier turns that into false.
     * Listeners are notified even when the value did not change.
     */
    void setProfileSupported(final SenderManager.SendProfile profile, boolean supported) {
        final Boolean oldSupport;
        synchronized (stateLock) {
            oldSupport = profileSupported.get(profile);
            profileSupported.put(profile, supported);
        }
        runWithReadLock(() -> SenderShared.this.notifyProfileSupported(profile, supported, oldSupport));
    }

    private void notifyProfileSupported(SenderManager.SendProfile profile, boolean supported, Boolean oldSupport) {
        for (SenderListener sListener : listeners) {
            sListener.onProfileSupportChanged(profile, supported, oldSupport != null && oldSupport);
        }
    }

    void disableAllProfiles() {
        // Only profiles that were set at least once are disabled. The keys are copied under
        // stateLock, so the iteration runs over a stable snapshot.
        final List<SenderManager.SendProfile> profiles;
        synchronized (stateLock) {
            profiles = new LinkedList<>(profileSupported.keySet());
        }
        for (SenderManager.SendProfile profile : profiles) {
            setProfileSupported(profile, false);
        }
    }

    CodecInfo getCodecInfo() {
        return codecInfo;
    }

    void setCodec(final int codecType, final boolean highProfile, final boolean frameSkip) {
        // Listeners are notified, and the flags are stored, only when the codec type changes. A
        // call with the same type but different highProfile or frameSkip flags changes nothing
        // and is only logged. A new CodecInfo replaces the old one, so a listener holding the
        // previous instance keeps seeing the old values.
        if (codecInfo.getCodecType() != codecType) {
            final CodecInfo codec = new CodecInfo();
            codec.codecType = codecType;
            codec.highProfileSupported = highProfile;
            codec.frameSkip = frameSkip;
            codecInfo = codec;
            runWithReadLock(() -> SenderShared.this.notifyCodecChanged(codec));
        }
        Trace.i("SenderShared", "set codec -> format:" + codecType + ", highProfile:" + highProfile + ", skipFrame:" + frameSkip);
    }

    private void notifyCodecChanged(CodecInfo codecInfo) {
        for (SenderListener sListener : listeners) {
            sListener.onCodecChanged(codecInfo);
        }
    }

    void setProtocolVersion(int protocolVersion) {
        Trace.i("SenderShared", "set protocol ver -> " + protocolVersion);
        this.protocolVersion = protocolVersion;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * For example, changing the level from 0 to 2 notifies (2, 0), while a second call with 2
     * notifies nothing.
     */
    void setQualityLevel(final int qualityLevel) {
        final int oldLevel = this.qualityLevel;
        final boolean triggerEvent;
        if (qualityLevel != this.qualityLevel) {
            this.qualityLevel = qualityLevel;
            triggerEvent = true;
        } else {
            triggerEvent = false;
        }
        if (triggerEvent) {
            runWithReadLock(() -> SenderShared.this.notifyQualityLevelChanged(qualityLevel, oldLevel));
        }
    }

    private void notifyQualityLevelChanged(int qualityLevel, int oldLevel) {
        for (SenderListener sListener : listeners) {
            sListener.onQualityLevelChanged(qualityLevel, oldLevel);
        }
    }

    int getQualityLevel() {
        return this.qualityLevel;
    }

    void setFrameFilter(boolean enable) {
        Trace.i("SenderShared", "set frame filter " + enable);
        this.frameFilter.set(enable);
    }

    void setFrameFilterNew(boolean enable) {
        Trace.i("SenderShared", "set frame filter new " + enable);
        this.frameFilterNew.set(enable);
    }

    /**
     * Any format other than 1 or 13 returns -1 and leaves the stored format unchanged; a valid
     * format returns 0. The log line runs before the check, so rejected values also appear in the
     * trace.
     */
    int setFrameFilterFormat(int format) {
        Trace.i("SenderShared", "set frame filter format " + format);
        if (format != 1 && format != 13) {
            return -1;
        }
        this.frameFilterFormat.set(format);
        return 0;
    }

    int getFrameFilterFormat() {
        return this.frameFilterFormat.get();
    }

    boolean isFrameFilter() {
        return this.frameFilter.get();
    }

    boolean isFrameFilterNew() {
        return this.frameFilterNew.get();
    }

    private long lastTimestampMs;
    private int frameIntervalMs;

    /**
     * The first frame, seen while lastTimestampMs is still 0, gives an interval of 0. After that
     * the interval is the difference between timestamps: frames at 1000 and 1033 ms give 33.
     */
    public void updateFrameInterval(VideoFrame videoFrame) {
        frameIntervalMs = lastTimestampMs == 0L ? 0 : (int) (videoFrame.getTimestampMs() - lastTimestampMs);
        lastTimestampMs = videoFrame.getTimestampMs();
    }

    public int getFrameInterval() {
        return frameIntervalMs;
    }

    private SurfaceTextureHelper textureHelper;

    public void setTextureHelper(SurfaceTextureHelper textureHelper) {
        this.textureHelper = textureHelper;
    }

    /**
     * Delegates to the sender's getRecHandle for the profile and returns its long value.
     */
    long getSenderProfileLimit(SenderManager.SendProfile profile) {
        return sender.getRecHandle(profile);
    }

    void setProfileLimit(SenderManager.SendProfile profile, int limit) {
        synchronized (stateLock) {
            profileLimits.put(profile, limit);
        }
    }

    /**
     * Returns the largest stored limit, or 15 when no non-null limit has been stored. For example,
     * limits {A:10, B:20} give 20, and an empty map gives 15.
     */
    int getMaxProfileLimit() {
        int maxLimit = 0;
        synchronized (stateLock) {
            boolean valid = false;
            for (Integer limit : profileLimits.values()) {
                if (limit != null) {
                    valid = true;
                    maxLimit = Math.max(limit, maxLimit);
                }
            }
            if (!valid) {
                maxLimit = 15;
            }
        }
        return maxLimit;
    }

    /**
     * Nothing reaches the encoder unless the profile is the best one and a bitrate is stored for
     * it. The comparison with localBestProfile runs outside stateLock and relies on the field
     * being volatile.
     */
    private void applyProfileBitrate(final SenderManager.SendProfile profile) {
        if (profile != localBestProfile) {
            return;
        }
        final int bitrate;
        synchronized (stateLock) {
            Integer value = profileBitrates.get(profile);
            if (value == null) {
                return;
            }
            bitrate = value;
        }
        CaptureEventListener encoder = getEncoder();
        if (encoder != null) {
            encoder.setBitrate(bitrate);
        }
    }

    /**
     * A bitrate is stored for any profile but applied only to the best one. A bitrate stored
     * earlier for a different profile takes effect when setLocalBestProfile later selects that
     * profile.
     */
    void setProfileBitrate(SenderManager.SendProfile profile, int bitrate) {
        synchronized (stateLock) {
            profileBitrates.put(profile, bitrate);
        }
        applyProfileBitrate(profile);
    }

    /**
     * Only the outer class's setCodec writes these private fields. Because codecType defaults to
     * -1, the first setCodec call with any other type replaces the instance and notifies
     * listeners.
     */
    static class CodecInfo {
        private int codecType = -1;
        private boolean highProfileSupported = false;
        private boolean frameSkip = false;

        int getCodecType() {
            return codecType;
        }

        boolean isHighProfileSupported() {
            return highProfileSupported;
        }

        boolean isFrameSkip() {
            return frameSkip;
        }

        @Override
        public String toString() {
            return "CodecInfo{" +
                    "mVideoCodecType=" + codecType +
                    ", mVideoHighProfileSupported=" + highProfileSupported +
                    ", mCodecFrameSkip=" + frameSkip +
                    '}';
        }
    }
}
