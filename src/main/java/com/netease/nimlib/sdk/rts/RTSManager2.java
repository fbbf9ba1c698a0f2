package com.netease.nimlib.sdk.rts;

import com.netease.nimlib.rts.RTSManager2Impl;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNetworkProxy;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

/**
 * Multi-user real-time sessions, each known on the server by its name: a data tunnel among the
 * members who joined it. Use it after NIMClient.init has logged in.
 */
public abstract class RTSManager2 {
    public static RTSManager2 getInstance() {
        return RTSManager2Impl.SingletonHolder.INSTANCE;
    }

    /**
     * Creates the session name on the server; joining it comes next.
     */
    public abstract void createSession(String name, String sessionTag, RTSCallback<Void> callback);

    /**
     * Joins the session and starts its data tunnel; recordDataTun asks the server to record it.
     */
    public abstract boolean joinSession(String name, boolean recordDataTun, RTSCallback<RTSData> callback);

    public abstract boolean leaveSession(String name, RTSCallback<Void> callback);

    public abstract boolean sendControlCommand(String name, String command, RTSCallback<Void> callback);

    /**
     * The observer may be registered before the session is joined.
     */
    public abstract void observeChannelState(String name, RTSChannelStateObserver observer, boolean register);

    public abstract void observeControlNotification(String name, Observer<RTSControlEvent> observer, boolean register);

    public abstract boolean sendData(RTSTunData data);

    public abstract void observeReceiveData(String name, Observer<RTSTunData> observer, boolean register);

    public abstract void setNetworkProxy(RTSNetworkProxy proxy);

    public abstract RTSNetworkProxy getNetworkProxy();
}
