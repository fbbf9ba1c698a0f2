/*
 * Holds a native recording handle and switches which send profile it records. create must succeed
 * before the other calls are useful. Each of them returns 0 or false while the handle is 0, as it
 * is before create, after a failed create and after dispose.
 */
package com.netease.nrtc.video.channel;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.trace.Trace;

@Keep
public class VideoSenderRec {

    /**
     * Reset to null by create, so the first setRecording always reaches native code.
     */
    private SenderManager.SendProfile currentType;

    private long nativeHandle;

    public boolean create() {
        Trace.i("VideoSenderRec", "Sender Rec create");
        this.currentType = null;
        this.nativeHandle = nativeCreate();
        // A zero handle means native creation failed; nativeInit is then skipped.
        if (nativeHandle == 0) {
            return false;
        }
        nativeInit(nativeHandle);
        return true;
    }

    public void dispose() {
        nativeDispose(nativeHandle);
        nativeHandle = 0;
        Trace.i("VideoSenderRec", "Sender Rec dispose");
    }

    long getRecHandle(final SenderManager.SendProfile type) {
        if (nativeHandle == 0) {
            return 0;
        }
        // Profiles cross into native code as their videoType value.
        return nativeGetRec(nativeHandle, type.videoType());
    }

    boolean setRecording(final SenderManager.SendProfile type, final VideoSender sender) {
        if (nativeHandle == 0) {
            return false;
        }
        // Repeating the current profile returns true without a native call and without stopping
        // the sender.
        if (currentType == type) {
            return true;
        }
        currentType = type;
        nativeSetRecording(nativeHandle, type.videoType());
        if (sender != null) {
            // The given sender is stopped after the native switch; a null sender skips this step.
            sender.stop();
        }
        return true;
    }

    public boolean registerAVRecording(long handle) {
        if (nativeHandle == 0) {
            return false;
        }
        nativeRegisterAVRecording(nativeHandle, handle);
        return true;
    }

    @Keep
    private static native long nativeCreate();

    @Keep
    private static native void nativeInit(long rec);

    @Keep
    private static native long nativeGetRec(long rec, int type);

    @Keep
    private static native void nativeSetRecording(long rec, int type);

    @Keep
    private static native void nativeRegisterAVRecording(long rec, long client);

    @Keep
    private static native void nativeDispose(long rec);

}
