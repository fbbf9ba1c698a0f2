/*
 * Keeps a registry of RTS sessions keyed by session id and forwards each call to the matching
 * RtsSession. joinSession creates sessions lazily through getOrCreateSession, and removeSession
 * drops them; removeSession is part of the SessionRegistry interface, and this instance is passed
 * to every session it creates. A shared NetworkMonitor runs only while at least one session
 * exists, and when the network comes back it asks every session to reconnect. Observers registered
 * for an id that has no session yet are held as weak references and handed to the session when
 * joinSession finds or creates it, so observe calls may come before the join.
 */
package com.netease.nimlib.rts;

import android.text.TextUtils;
import android.util.SparseArray;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.rts.util.ApiLevelChecker;
import com.netease.nimlib.rts.util.NetworkMonitor;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.RTSManager2;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNetworkProxy;
import com.netease.nimlib.sdk.rts.model.RTSTunData;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RTSManager2Impl extends RTSManager2 implements SessionRegistry {

    /**
     * The shared instance is built when SingletonHolder is first initialized, which the JVM does
     * once.
     */
    public static class SingletonHolder {
        public static final RTSManager2Impl INSTANCE = new RTSManager2Impl();
    }

    private final String logTag = "RTSManager2";

    /**
     * ConcurrentHashMap, so the reconnect loop can iterate without throwing while sessions are
     * added or removed.
     */
    private Map<String, RtsSession> sessions = new ConcurrentHashMap<>();
    // observers registered before the session exists, keyed by kind: 0 channel state, 1 control, 2 data
    private Map<String, SparseArray<WeakReference<Object>>> pendingObservers = new HashMap<>();
    private NetworkMonitor networkMonitor;
    /**
     * A session gets this proxy only when it is created; changing the field later leaves existing
     * sessions with the value they already received.
     */
    private RTSNetworkProxy networkProxy;

    public RTSManager2Impl() {
        // A disconnect is only logged, while a reconnect, whatever the old and new network types,
        // makes every live session reconnect.
        networkMonitor = new NetworkMonitor(NimClient.getContext(), new NetworkMonitor.NetworkListener() {
            @Override
            public void onNetworkDisconnect(int type) {
                NimLogger.info(logTag, "onNetworkDisconnect");
            }

            @Override
            public void onReconnect(int oldType, int newType) {
                NimLogger.info(logTag, "开始重连...");
                for (RtsSession session : sessions.values()) {
                    session.reconnect();
                }
            }
        });
    }

    /**
     * Returns the stored session for the id, or builds one, gives it the current proxy and stores
     * it. The monitor starts only when this makes the map size exactly one: the first join of "a"
     * starts it, and a later join of "b" (size 2) does not.
     */
    public RtsSession getOrCreateSession(String sessionId) {
        if (sessions.containsKey(sessionId)) {
            return sessions.get(sessionId);
        }

        RtsSession session = RtsSession.create(sessionId, this);
        session.setNetworkProxy(networkProxy);
        sessions.put(sessionId, session);

        if (sessions.size() == 1) {
            networkMonitor.startup();
        }

        return session;
    }

    /**
     * Shuts the monitor down whenever the map is empty afterwards, even if the id was not present.
     */
    @Override
    public void removeSession(String sessionId) {
        sessions.remove(sessionId);

        if (sessions.size() == 0) {
            networkMonitor.shutdown();
        }
    }

    /**
     * With no session for the id this returns false and never calls the callback; true only means
     * the command was handed to the session.
     */
    @Override
    public boolean sendControlCommand(String sessionId, String command, RTSCallback<Void> callback) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).sendControlCommand2(command, callback);
            return true;
        }
        return false;
    }

    /**
     * Below API level 14 the callback gets failure code -10 and no request is made. Otherwise
     * RTSService is asked to create the session for the account and tag, and its success, failure
     * code or exception is forwarded to the callback, which may be null. No local RtsSession is
     * created here; that happens in joinSession.
     */
    @Override
    public void createSession(String account, String sessionTag, final RTSCallback<Void> callback) {
        NimLogger.info(logTag, "createSession, name:" + account);
        if (!ApiLevelChecker.isApiLevelSupported(14)) {
            if (callback != null) {
                callback.onFailed(-10);
            }
            return;
        }

        NIMClient.getService(RTSService.class).createSession2(account, sessionTag).setCallback(new RequestCallback() {
            @Override
            public void onSuccess(Object param) {
                // Success always reaches the caller as onSuccess(null), whatever result the
                // request carried.
                handleSuccess((Void) param);
            }

            public void handleSuccess(Void aVoid) {
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onFailed(int code) {
                if (callback != null) {
                    callback.onFailed(code);
                }
            }

            @Override
            public void onException(Throwable exception) {
                if (callback != null) {
                    callback.onException(exception);
                }
            }
        });
    }

    /**
     * Synchronized, so two joinSession calls on this instance run one at a time. Below API level
     * 14 it returns false without touching the callback.
     */
    @Override
    public synchronized boolean joinSession(String sessionId,
                                            boolean onlyAudioTunnel,
                                            RTSCallback<RTSData> callback) {
        NimLogger.info(logTag, "joinSession, sessionId:" + sessionId);
        if (!ApiLevelChecker.isApiLevelSupported(14)) {
            NimLogger.info(logTag, "start failed, because api level lower!");
            return false;
        }

        // The session must exist before the held observers can be attached to it, so it is found
        // or created first.
        RtsSession session = getOrCreateSession(sessionId);
        if (pendingObservers.containsKey(sessionId)) {
            // Removing the entry hands the held observers over only once; later observe calls for
            // this id go straight to the session because it is now in the map.
            SparseArray<WeakReference<Object>> observers = pendingObservers.remove(sessionId);
            if (observers != null) {
                for (int i = 0; i < observers.size(); i++) {
                    int key = observers.keyAt(i);
                    Object o;
                    switch (key) {
                        case 0:
                            // If the observer has already been garbage collected, get returns null
                            // and it is skipped, so an observer referenced only from this map can
                            // be lost before the join.
                            o = observers.valueAt(i).get();
                            if (o != null) {
                                session.registerChannelStateObserver((RTSChannelStateObserver) o, true);
                            }
                            break;
                        case 1:
                            o = observers.valueAt(i).get();
                            if (o != null) {
                                session.registerControlObserver((Observer<RTSControlEvent>) o, true);
                            }
                            break;
                        case 2:
                            o = observers.valueAt(i).get();
                            if (o != null) {
                                session.registerTunDataObserver((Observer<RTSTunData>) o, true);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Observers are attached before the join starts, so they are already in place for its
        // events.
        session.joinSession(callback, onlyAudioTunnel);
        return true;
    }

    /**
     * Returns false for a null or empty id and for an unknown id; otherwise it returns the
     * session's own result.
     */
    @Override
    public boolean leaveSession(String sessionId, RTSCallback<Void> callback) {
        if (TextUtils.isEmpty(sessionId)) {
            return false;
        }

        RtsSession session = sessions.get(sessionId);
        return session != null && session.leaveSession(callback);
    }

    /**
     * A live session gets the call directly. Otherwise only the newest observer of each kind is
     * held: registering A and then B under "s1" leaves B in slot 0, and unregistering clears slot
     * 0 whichever observer is passed.
     */
    @Override
    public void observeChannelState(String sessionId,
                                    RTSChannelStateObserver observer,
                                    boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerChannelStateObserver(observer, register);
        } else {
            // The array for an id is created on first use, even by an unregister call, and stays
            // in the map, possibly empty, until joinSession removes it.
            SparseArray<WeakReference<Object>> array = pendingObservers.get(sessionId);
            if (array == null) {
                array = new SparseArray<>();
                pendingObservers.put(sessionId, array);
            }

            if (register) {
                array.put(0, new WeakReference<Object>(observer));
            } else {
                array.remove(0);
            }
        }
    }

    /**
     * Uses the same holding scheme as observeChannelState, with slot 1 for control observers.
     */
    @Override
    public void observeControlNotification(String sessionId,
                                           Observer<RTSControlEvent> observer,
                                           boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerControlObserver(observer, register);
        } else {
            SparseArray<WeakReference<Object>> array = pendingObservers.get(sessionId);
            if (array == null) {
                array = new SparseArray<>();
                pendingObservers.put(sessionId, array);
            }

            if (register) {
                array.put(1, new WeakReference<Object>(observer));
            } else {
                array.remove(1);
            }
        }
    }

    /**
     * The session is looked up by the id carried in the data itself; the result is false when no
     * session matches, otherwise the session's own result.
     */
    @Override
    public boolean sendData(RTSTunData data) {
        RtsSession session = sessions.get(data.getSessionId());
        return session != null && session.sendTunData(data);
    }

    /**
     * Uses the same holding scheme as observeChannelState, with slot 2 for received tunnel data.
     */
    @Override
    public void observeReceiveData(String sessionId,
                                   Observer<RTSTunData> observer,
                                   boolean register) {
        if (sessions.containsKey(sessionId)) {
            sessions.get(sessionId).registerTunDataObserver(observer, register);
        } else {
            SparseArray<WeakReference<Object>> array = pendingObservers.get(sessionId);
            if (array == null) {
                array = new SparseArray<>();
                pendingObservers.put(sessionId, array);
            }

            if (register) {
                array.put(2, new WeakReference<Object>(observer));
            } else {
                array.remove(2);
            }
        }
    }

    /**
     * Only sessions created after this call receive the new proxy.
     */
    @Override
    public void setNetworkProxy(RTSNetworkProxy proxy) {
        this.networkProxy = proxy;
    }

    @Override
    public RTSNetworkProxy getNetworkProxy() {
        return networkProxy;
    }
}
