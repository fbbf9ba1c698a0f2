/*
 * Callback that receives the response of type T to a debug request.
 */
package com.netease.nrtc.debug;

public interface DebugReqCallback<T> {
    void onResp(T resp);
}
