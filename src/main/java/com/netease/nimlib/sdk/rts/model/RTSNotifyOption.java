package com.netease.nimlib.sdk.rts.model;

/**
 * What the callee is told with an outgoing session.
 */
public class RTSNotifyOption {
    /** handed to the callee as RTSData.getExtra */
    public String extendMessage;
}
