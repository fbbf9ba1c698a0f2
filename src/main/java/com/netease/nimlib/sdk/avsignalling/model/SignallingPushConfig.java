package com.netease.nimlib.sdk.avsignalling.model;

import com.netease.nimlib.session.JsonMapUtils;

import java.io.Serializable;
import java.util.Map;

/**
 * 信令推送设置
 */
public class SignallingPushConfig implements Serializable {
    // 若非必要执行推送，应设置为 false
    private boolean needPush;
    // 推送标题
    private String pushTitle;
    // 推送文本内容
    private String pushContent;
    // 推送扩展字段
    private String pushPayload;

    /**
     * @param needPush    是否推送
     * @param pushTitle   推送标题
     * @param pushContent 推送文本内容
     */
    public SignallingPushConfig(boolean needPush, String pushTitle, String pushContent) {
        // This form leaves pushPayload null, so getPushPayload() returns null.
        this.needPush = needPush;
        this.pushTitle = pushTitle;
        this.pushContent = pushContent;
    }

    /**
     * @param needPush    是否推送
     * @param pushTitle   推送标题
     * @param pushContent 推送文本内容
     * @param payload     推送扩展字段
     */
    public SignallingPushConfig(boolean needPush, String pushTitle, String pushContent, Map<String, Object> payload) {
        this(needPush, pushTitle, pushContent);
        // Only the String returned by l.a is kept; the map itself is not stored, so later changes
        // to it have no effect.
        this.pushPayload = JsonMapUtils.toJsonString(payload);
    }

    public boolean needPush() {
        return needPush;
    }

    public String getPushTitle() {
        return pushTitle;
    }

    public String getPushContent() {
        return pushContent;
    }

    public String getPushPayload() {
        return pushPayload;
    }
}
