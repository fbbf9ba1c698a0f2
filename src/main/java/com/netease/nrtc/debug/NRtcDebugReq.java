/*
 * Base for debug events that expect an answer. The handling observer calls resp, which forwards
 * the value to the constructor's callback, or drops it when that callback is null.
 */
package com.netease.nrtc.debug;

abstract class NRtcDebugReq<T> extends NRtcDebugEvent {
    final DebugReqCallback<T> callback;

    NRtcDebugReq(DebugReqCallback<T> callback) {
        this.callback = callback;
    }

    public final void resp(T resp) {
        if (this.callback != null) {
            callback.onResp(resp);
        }
    }
}
