package com.meizu.cloud.pushsdk.handler;

import java.io.Serializable;

/**
 * Stand-in for the Meizu push SDK's notification message: the sender's own content string.
 */
public class MzPushMessage implements Serializable {
    private final String selfDefineContentString;

    public MzPushMessage(String selfDefineContentString) {
        this.selfDefineContentString = selfDefineContentString;
    }

    public String getSelfDefineContentString() {
        return selfDefineContentString;
    }
}
