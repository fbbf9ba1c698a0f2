package com.netease.nimlib.sdk.avchat.model;

/**
 * What the callee is told along with the call.
 */
public class AVChatNotifyOption {
    /** the app's own text, handed to the callee as the call's extra */
    public String extendMessage;

    /** the sound of the push for a callee that is offline */
    public String pushSound;

    /** keep ringing the callee's other devices while the call waits */
    public boolean forceKeepCalling;
}
