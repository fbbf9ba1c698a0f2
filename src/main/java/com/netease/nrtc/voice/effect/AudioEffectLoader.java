/*
 * Preloads audio effects by id into a native player. Each request cancels or unloads any earlier
 * effect with the same id, then decodes the file on a dedicated handler thread through
 * PreloadAudioEffectTask. When a task finishes, the loader passes the decoded PCM to native code
 * under nativePlayerId and reports a status to the AudioEngineListener. pendingTasks and
 * loadedPaths together hold every id in flight or in memory; release clears both and quits the
 * worker thread.
 */
package com.netease.nrtc.voice.effect;

import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.netease.nrtc.voice.AudioEngineListener;
import com.netease.yunxin.base.annotation.CalledByNative;
import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;
import com.netease.yunxin.base.utils.LooperUtils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

@Keep
public class AudioEffectLoader implements PreloadAudioEffectTask.PreloadCallback {

    /**
     * Tasks posted but not yet finished, keyed by effect id. An entry is removed when its task
     * finishes or is cancelled.
     */
    private ConcurrentHashMap<Integer, PreloadAudioEffectTask> pendingTasks;
    private AudioEngineListener callback;
    private Handler handler;

    /**
     * Set from native code and passed to every native cache and unload call.
     */
    private long nativePlayerId;
    // 已经加载到内存中的音效
    private ConcurrentHashMap<Integer, String> loadedPaths;

    public static AudioEffectLoader create(AudioEngineListener callback) {
        return new AudioEffectLoader(callback);
    }

    private AudioEffectLoader(AudioEngineListener callback) {
        this.callback = callback;
        pendingTasks = new ConcurrentHashMap<>();
        loadedPaths = new ConcurrentHashMap<>();
        HandlerThread thread = new HandlerThread("preload_load_audio_effect");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void preload(int id, String path) {
        // Cancelling and unloading happen before the checks, so an empty path works as an unload
        // request. It only logs when something existed for that id, and reports 3204 when nothing
        // did.
        boolean isCanceled = cancelTask(id);
        boolean isUnLoad = unloadEffect(id);
        if (TextUtils.isEmpty(path) && (isCanceled || isUnLoad)) {
            Trace.i("AudioEffectLoader", "un load  audio effect , id = " + id + " , isCanceled = " + isCanceled + ", isUnLoad =  " + isUnLoad);
        } else if (TextUtils.isEmpty(path)) {
            notifyListener(id, 3204);
            Trace.e("AudioEffectLoader", "preload audio effect , id = " + id + " , isCanceled = " + isCanceled + ", isUnLoad =  " + isUnLoad +
                    " , path is null ");
        } else if (pendingTasks.size() + loadedPaths.size() > 4) {
            notifyListener(id, 3202);
            Trace.w("AudioEffectLoader", "preload audio effect count limited , please unload others first, id = " + id + " , path = " + path);
        } else {
            PreloadAudioEffectTask task = new PreloadAudioEffectTask(id, path, this);
            handler.post(task);
            pendingTasks.put(id, task);
            Trace.i("AudioEffectLoader", "preload audio effect , id = " + id + " , isCanceled = " + isCanceled + ", isUnLoad =  " + isUnLoad + " , path = " + path);
        }
    }

    public void release() {
        Collection<PreloadAudioEffectTask> list = pendingTasks.values();
        if (!list.isEmpty()) {
            for (PreloadAudioEffectTask task : list) {
                task.cancel();
            }
        }
        pendingTasks.clear();
        loadedPaths.clear();
        handler.removeCallbacks(null);
        LooperUtils.quitSafely(handler);
    }

    @Override
    public void onTaskFinished(PreloadAudioEffectTask task, int status) {
        // Removed first, so a finished task no longer counts toward the limit, whatever its
        // outcome.
        pendingTasks.remove(task.getId());
        Trace.i("AudioEffectLoader", "preload audio effect  , result = " + status + " " +
                "id = " + task.getId() + ", canceled = " + task.isCanceled() + ", model = " + task.getModel());
        // 如果当前任务被取消，直接丢掉
        if (task.isCanceled()) {
            return;
        }

        // Only status 3201 leads to caching. The model's buffer is passed together with its
        // written length, so only the decoded bytes are counted.
        if (status == 3201) {
            EffectModel model = task.getModel();
            int result = cacheAudioEffect(nativePlayerId, task.getId(), model.getData(), model.getDataLength()
                    , model.getSampleRate(), model.getChannelCount());
            if (result == 0) {
                loadedPaths.put(task.getId(), task.getPath());
            } else {
                Trace.i("AudioEffectLoader", nativePlayerId, "preload audio effect success but cache to native failed");
                // A native cache failure is reported with the same 3204 status the task uses for
                // its own failures.
                status = 3204;
            }
        }

        notifyListener(task.getId(), status);
    }

    private boolean cancelTask(int id) {
        PreloadAudioEffectTask preTask = pendingTasks.get(id);
        if (preTask != null) {
            // removeCallbacks drops the task if it has not started yet. cancel covers a task that
            // is already running, and onTaskFinished then discards its result.
            handler.removeCallbacks(preTask);
            preTask.cancel();
            pendingTasks.remove(id);
            return true;
        }
        return false;
    }

    private boolean unloadEffect(int id) {
        String path = loadedPaths.get(id);
        if (path != null) {
            // Frees the native copy before dropping the path, so the id stops counting toward the
            // limit.
            unloadCache(nativePlayerId, id);
            loadedPaths.remove(id);
            return true;
        }
        return false;
    }

    private void notifyListener(int id, int status) {
        if (callback == null) {
            return;
        }
        callback.onAudioEffectPreloaded(id, status);
    }

    @CalledByNative
    @Keep
    private void setNativePlayerId(long nativePlayerId) {
        this.nativePlayerId = nativePlayerId;
    }

    private native int cacheAudioEffect(long id, int effectId, ByteBuffer buffer, int length, int
            sampleRate, int channelCount);

    private native void unloadCache(long id, int effectId);

}
