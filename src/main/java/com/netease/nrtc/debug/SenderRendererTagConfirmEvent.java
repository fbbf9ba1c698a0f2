package com.netease.nrtc.debug;

import com.netease.yunxin.base.annotation.Keep;

/**
 * Picks the stage tag whose frames the local debug renderer shows.
 */
@Keep
public class SenderRendererTagConfirmEvent extends NRtcDebugEvent {
    private final String tag;

    @Keep
    public SenderRendererTagConfirmEvent(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
