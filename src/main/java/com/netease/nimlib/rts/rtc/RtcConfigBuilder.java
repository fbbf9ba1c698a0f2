package com.netease.nimlib.rts.rtc;

import com.netease.nimlib.log.NimLogger;
import com.netease.nrtc.engine.impl.LoginConfigResponse;
import com.netease.nrtc.engine.rawapi.RtcConfig;

import org.json.JSONException;

/**
 * The RtcConfig of a session's audio tunnel. Its tunnel config is the RTC channel server's answer
 * for the session's channel, as the IM server passed it on (LoginConfigResponse's JSON): the
 * servers and whether the server records.
 */
public class RtcConfigBuilder {
    private static final String TAG = "RtcConfigBuilder";

    private String sessionTag;
    private LoginConfigResponse tunnelConfig;

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    /**
     * A config that isn't the server's answer leaves the engine to its defaults.
     */
    public void setTunnelConfig(String config) {
        try {
            tunnelConfig = new LoginConfigResponse(config);
        } catch (JSONException e) {
            NimLogger.error(TAG, "session " + sessionTag + ": unreadable tunnel config " + config);
        }
    }

    public boolean isServerRecordEnabled() {
        return tunnelConfig != null && tunnelConfig.isServerRecordSupported();
    }

    public RtcConfig build() {
        RtcConfig config = tunnelConfig == null ? new RtcConfig() : tunnelConfig.getRtcConfig();
        NimLogger.info(TAG, "session " + sessionTag + ": turn " + config.turn + ", proxy " + config.proxy);
        return config;
    }
}
