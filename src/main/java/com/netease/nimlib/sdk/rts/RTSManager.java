package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.rts.RTSManagerImpl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.constant.RTSTimeOutEvent;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNetworkProxy;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSOptions;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

import java.util.List;

/**
 * One-to-one real-time sessions: a data tunnel and an audio tunnel between this account and
 * another. Each session goes by the local id that start returns or that the incoming session
 * carries. Use it after NIMClient.init has logged in.
 */
public abstract class RTSManager {
    public static RTSManager getInstance() {
        return RTSManagerImpl.SingletonHolder.INSTANCE;
    }

    /**
     * Calls account; the callee's answer reaches observeCalleeAckNotification.
     *
     * @return the session's local id; null when the device can't run sessions or another session
     * holds the audio engine
     */
    public abstract String start(String account, List<RTSTunnelType> tunnelTypes, RTSOptions options,
                                 RTSNotifyOption notifyOption, RTSCallback<RTSData> callback);

    /**
     * Accepts an incoming session and starts its tunnels; the callback tells whether they started.
     */
    public abstract boolean accept(String localSessionId, RTSOptions options, RTSCallback<Boolean> callback);

    /**
     * Hangs up, or rejects an incoming session not accepted yet.
     */
    public abstract boolean close(String localSessionId, RTSCallback<Void> callback);

    public abstract boolean sendControlCommand(String localSessionId, String command, RTSCallback<Void> callback);

    public abstract void observeIncomingSession(Observer<RTSData> observer, boolean register);

    public abstract boolean observeChannelState(String localSessionId, RTSChannelStateObserver observer, boolean register);

    public abstract boolean observeCalleeAckNotification(String localSessionId, Observer<RTSCalleeAckEvent> observer, boolean register);

    public abstract boolean observeOnlineAckNotification(String localSessionId, Observer<RTSOnlineAckEvent> observer, boolean register);

    public abstract boolean observeHangUpNotification(String localSessionId, Observer<RTSCommonEvent> observer, boolean register);

    public abstract boolean observeControlNotification(String localSessionId, Observer<RTSControlEvent> observer, boolean register);

    public abstract boolean observeTimeoutNotification(String localSessionId, Observer<RTSTimeOutEvent> observer, boolean register);

    /**
     * Sends on the session's data tunnel.
     */
    public abstract boolean sendData(RTSTunData data);

    public abstract boolean observeReceiveData(String localSessionId, Observer<RTSTunData> observer, boolean register);

    public abstract void setMute(String localSessionId, boolean mute);

    public abstract void setSpeaker(String localSessionId, boolean on);

    public abstract boolean isMuted(String localSessionId);

    public abstract boolean isSpeakerOn(String localSessionId);

    /**
     * The proxy of the sessions started or received after this call.
     */
    public abstract void setNetworkProxy(RTSNetworkProxy proxy);

    public abstract RTSNetworkProxy getNetworkProxy();
}
