/*
 * Adapts the engine's per-frame remote audio callback to the SDK callback. Each frame is tagged
 * with the account given at construction and the timestamp is dropped. Nothing happens when either
 * the callback or the account is null.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.sdk.avchat.IAVChatRemoteAudioCallBack;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.audio.IRemoteAudioCallBack;

public class RemoteAudioCallBackWrapper implements IRemoteAudioCallBack {

    private IAVChatRemoteAudioCallBack callback;
    private String accountId;

    public RemoteAudioCallBackWrapper(IAVChatRemoteAudioCallBack callback, String accountId) {
        this.callback = callback;
        this.accountId = accountId;
    }

    @Override
    public void onAudioFrame(long timeStampNs, AudioFrame audioFrame) {
        if (callback == null || accountId == null) {
            return;
        }
        callback.onAudioFrame(accountId, audioFrame);
    }
}
