/*
 * Wraps a native recording engine: init creates a native handle for the log directory and starts a
 * once-a-second free-space check. Start and stop calls ask the RecordPolicy to enable or disable
 * recording for a uid, or for audio, and the stop paths then flush the native side. dispose2 stops
 * everything before releasing the handle. One lock object guards the uid set, the audio flag, the
 * handle and the initialized flag, and the start and stop methods return false until init has
 * succeeded.
 */
package com.netease.nrtc.rec.impl;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.netease.nrtc.rec.LocalRecorder;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.Checker;
import com.netease.yunxin.base.utils.Compatibility;
import com.netease.yunxin.base.utils.StringUtils;
import com.netease.yunxin.base.utils.jni.LibraryUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@Keep
public class RecEngine implements LocalRecorder {
    private RecordCallback callback;
    private RecordPolicy policy;
    /**
     * Uids whose AV recording the policy accepted; it lets a repeated start return true without
     * asking the policy again.
     */
    private Set<Long> recordingUids;
    private boolean audioRecording;
    /**
     * Zero means native creation failed; init derives initialized from this value.
     */
    private long nativeHandle;
    /**
     * Bound to the looper of the constructing thread, so diskMonitor runs on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    private boolean initialized = false;
    private final Object lock = new Object();
    /**
     * Passed to create, so a mode set through setAudioMode before init is the one the native
     * engine starts with.
     */
    private int audioType = 4;

    public RecEngine() {
        Trace.d("RecordEngine", "ctor");
        recordingUids = new HashSet<>();
        audioRecording = false;
    }

    @Override
    public boolean init(RecordPolicy policy, RecordCallback callback, String logDir) {
        // Unlocked fast path; the check is repeated under the lock so two racing callers cannot
        // both create a native handle.
        if (initialized) {
            Trace.w("RecordEngine", "local record is already initialized");
            return true;
        }

        Trace.i("RecordEngine", "init local recorder, file path:" + logDir);
        Checker.checkArgument(policy != null);
        Checker.checkArgument(StringUtils.isNotEmpty(logDir));

        synchronized (lock) {
            if (initialized) {
                Trace.w("RecordEngine", "local record is already initialized");
                return initialized;
            }
            this.policy = policy;
            this.callback = callback;
            // True when the nrtc_mp4v2 library lookup returns an empty result; it becomes the
            // useSystemMuxer argument only on JellyBean MR2 or later.
            boolean local = StringUtils.isEmpty(LibraryUtils.findLibrary("nrtc_mp4v2"));
            nativeHandle = create(logDir, Compatibility.runningOnJellyBeanMR2OrHigher() && local, audioType);
            initialized = (nativeHandle != 0);
            if (initialized) {
                Trace.CreateTrace();
                // The first disk check runs one second after a successful init.
                handler.postDelayed(diskMonitor, 1000);
            }
            return initialized;
        }
    }

    @Override
    public void setAudioMode(int mode) {
        synchronized (lock) {
            this.audioType = mode;
            if (initialized) {
                // Before init the mode is only stored; create will pick it up.
                setAudioType(nativeHandle, mode);
            }
        }
    }

    @Override
    public void dispose2() {
        Trace.i("RecordEngine", "dispose local recorder");
        synchronized (lock) {
            if (!initialized) {
                Trace.w("RecordEngine", "local record is not initialized");
                return;
            }

            // Unscheduling the check first means no low-storage callback is posted while the
            // policy and callback are being cleared.
            handler.removeCallbacks(diskMonitor);
            // Recordings are stopped while initialized is still true and policy is still set,
            // because both stop methods return early when not initialized and call the policy.
            stopAllAVRecordings();
            stopAudioRecording();
            dispose(nativeHandle);
            policy = null;
            callback = null;
            initialized = false;
            Trace.ReturnTrace();
        }
    }

    @Override
    public boolean startAVRecording(long uid) {
        Trace.i("RecordEngine", "request for starting av local recording, uid:" + uid);
        synchronized (lock) {
            if (!initialized) {
                Trace.w("RecordEngine", "local record is not initialized");
                return false;
            }
            if (recordingUids.contains(uid)) {
                Trace.w("RecordEngine", " user " + uid + " is already start av recoding!");
                return true;
            }

            // The policy receives the live native handle; only an accepted uid is added, so a
            // refused start can be retried.
            boolean allow = policy.canRecord(uid, nativeHandle);
            if (allow) {
                recordingUids.add(uid);
                return true;
            }
            return false;
        }
    }

    @Override
    public boolean stopAVRecording(long uid) {
        Trace.i("RecordEngine", "stop av local recording, uid:" + uid);
        synchronized (lock) {
            if (!initialized) {
                Trace.w("RecordEngine", "local record is not initialized");
                return false;
            }
            if (recordingUids.contains(uid)) {
                // A zero handle tells the policy to disable recording for this uid, mirroring the
                // non-zero handle passed on start.
                policy.canRecord(uid, 0);
                recordingUids.remove(uid);
                flush(nativeHandle, uid, 1);
                return true;
            } else {
                Trace.w("RecordEngine", "user " + uid + " is not start av recording!");
                // A stop for a uid that is not recording still reports true.
                return true;
            }
        }
    }

    /** 每秒检查外部存储剩余空间，不足 20MB 时回调并停止检查 */
    private Runnable diskMonitor = new Runnable() {
        @SuppressLint("NewApi")
        @Override
        public void run() {
            File mediaPath = Environment.getExternalStorageDirectory();
            StatFs statFs = null;
            try {
                statFs = new StatFs(mediaPath.getPath());
            } catch (IllegalArgumentException e) {
                Trace.d("RecordEngine", "StatFs exception, " + e.getMessage());
            }
            if (statFs == null) {
                return;
            }

            // Free bytes are block size times available blocks; for example 4096-byte blocks with
            // 5000 available give 20,480,000 bytes, which is at or below 20,971,520 (20 MB), so
            // onLowStorage fires and the check is not rescheduled.
            long blockSize = Compatibility.runningOnJellyBeanMR2OrHigher() ? statFs.getBlockSizeLong() : statFs.getBlockSize();
            long availableBlocks = Compatibility.runningOnJellyBeanMR2OrHigher() ? statFs.getAvailableBlocksLong() : statFs
                .getAvailableBlocks();
            long availableSize = blockSize * availableBlocks;
            if (availableSize <= 20 * 1024 * 1024) {
                synchronized (lock) {
                    if (initialized && callback != null) {
                        callback.onLowStorage(availableSize);
                    }
                }
            } else {
                // The check reschedules itself only while space stays above the limit.
                handler.postDelayed(this, 1000);
            }
        }
    };

    private void stopAllAVRecordings() {
        if (recordingUids != null && recordingUids.size() > 0) {
            // Iterates over a copy because stopAVRecording removes each uid from the set, which
            // would break iteration over the set itself.
            Long[] uids = new Long[recordingUids.size()];
            recordingUids.toArray(uids);
            for (Long uid : uids) {
                // Re-entering the lock here is allowed since Java monitors are reentrant and
                // dispose2 already holds it.
                stopAVRecording(uid);
            }
            recordingUids.clear();
        }
    }

    @Override
    public boolean startAudioRecording() {
        Trace.i("RecordEngine", "request for starting audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.w("RecordEngine", "local record is not initialized");
                return false;
            }
            if (!audioRecording) {
                audioRecording = policy.enableAudioRecord(nativeHandle);
            } else {
                Trace.w("RecordEngine", "local audio recording is already start!");
            }
            return audioRecording;
        }
    }

    @Override
    public boolean stopAudioRecording() {
        Trace.i("RecordEngine", "stop audio local recording");
        synchronized (lock) {
            if (!initialized) {
                Trace.w("RecordEngine", "local record is not initialized");
                return false;
            }
            if (audioRecording) {
                policy.enableAudioRecord(0);
                flush(nativeHandle, 0, 2);
                audioRecording = false;
                return true;
            } else {
                Trace.w("RecordEngine", "local audio recording is already stop!");
                return true;
            }
        }
    }

    // callback list
    @Keep
    private void onAVRecordingStart(long uid, String filePath) {
        // The field is read once into a local so the null check and the call use the same
        // reference even if dispose2 clears callback meanwhile, since this read is not under the
        // lock.
        RecordCallback cb = callback;
        if (cb != null) {
            cb.onAVRecordingStart(uid, filePath);
        }
    }

    @Keep
    private void onAudioRecordingStart(String filePath) {
        RecordCallback cb = callback;
        if (cb != null) {
            cb.onAudioRecordingStart(filePath);
        }
    }

    @Keep
    private void onAVRecordingCompletion(long uid, String filePath) {
        RecordCallback cb = callback;
        if (cb != null) {
            cb.onAVRecordingCompletion(uid, filePath);
        }
    }

    @Keep
    private void onAudioRecordingCompletion(String filePath) {
        RecordCallback cb = callback;
        if (cb != null) {
            cb.onAudioRecordingCompletion(filePath);
        }
    }

    // native call list
    native long create(String recordPath, boolean useSystemMuxer, int audioType);
    native void dispose(long nativeHandle);
    native void flush(long nativeChannelHandle, long uid, int mode);
    native void setAudioType(long nativeChannelHandle, int audioType);
}
