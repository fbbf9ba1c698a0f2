/*
 * Manages RTS sessions that this side starts, accepts or receives, each stored under a random UUID
 * local id. start and addSession (for incoming session info) both go through newSession, which
 * registers the RtsSession and starts the shared connectivity monitor for the first session;
 * removeSession stops the monitor when the map empties. Calls that name a local id are forwarded
 * to the matching session and return false when there is none. Incoming sessions are announced to
 * the observers registered with observeIncomingSession, and a new session that includes audio is
 * refused while any session reports its RTC engine ready.
 */
package com.netease.nimlib.rts;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.rts.util.ApiLevelChecker;
import com.netease.nimlib.rts.util.NetworkMonitor;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.RTSManager;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class RTSManagerImpl extends RTSManager implements SessionRegistry {

    private final String logTag = "RTSManager";

    /**
     * Keyed by the local UUID; ConcurrentHashMap lets the reconnect loop and hasActiveSession
     * iterate while sessions are added or removed.
     */
    private Map<String, RtsSession> sessions;

    /**
     * dispatchEvent iterates over a copy of this list, so observers may change it from inside
     * onEvent.
     */
    private List<Observer<RTSData>> incomingObservers;

    private NetworkMonitor connectivityMonitor;
    private RTSNetworkProxy networkProxy;

    /**
     * Channel ids of incoming sessions already announced; addSession checks it to ignore a
     * repeated notification for the same channel.
     */
    private Set<Long> activeChannelIds;
    /**
     * The constructor is private, so this holder, initialized once on first access, is the only
     * way to get an instance.
     */
    public static class SingletonHolder {
        public static final RTSManagerImpl INSTANCE = new RTSManagerImpl();
    }

    /**
     * A disconnect is only logged; any reconnect makes every registered session reconnect.
     */
    private RTSManagerImpl() {
        sessions = new ConcurrentHashMap<>();
        incomingObservers = new ArrayList<>();
        connectivityMonitor = new NetworkMonitor(NimClient.getContext(), new NetworkMonitor.NetworkListener() {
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

        activeChannelIds = new HashSet<>();
    }

    /**
     * Stores the new session with the current proxy; the monitor starts only when this makes the
     * map size exactly one. An equal id would replace the existing entry, but the callers pass
     * fresh random UUIDs.
     */
    public RtsSession newSession(String localSessionId) {
        NimLogger.info(logTag, "create session:" + localSessionId);

        RtsSession session = RtsSession.create(localSessionId, this);
        session.setNetworkProxy(networkProxy);
        sessions.put(localSessionId, session);

        if (sessions.size() == 1) {
            NimLogger.info(logTag, "startup connectivity monitor!");
            connectivityMonitor.startup();
        }

        return session;
    }

    /**
     * Shuts the monitor down whenever the map is empty afterwards, even if the id was not present.
     */
    @Override
    public void removeSession(String localSessionId) {
        NimLogger.info(logTag, "remove session:" + localSessionId);

        sessions.remove(localSessionId);

        if (sessions.size() == 0) {
            NimLogger.info(logTag, "shutdown connectivity monitor!");
            connectivityMonitor.shutdown();
        }
    }

    /**
     * Returns the new local session id, or null when the API level is below 14 or when AUDIO is
     * requested while another session's RTC engine is ready. For example, [AUDIO] with one ready
     * session gives null and creates no session, while a list without AUDIO skips that check.
     */
    @Override
    public String start(final String account,
                        final List<RTSTunnelType> channelTypes,
                        final RTSOptions options,
                        RTSNotifyOption notifyOption,
                        final RTSCallback<RTSData> callback) {
        NimLogger.info(logTag, "start");
        if (!ApiLevelChecker.isApiLevelSupported(14)) {
            NimLogger.info(logTag, "start failed, because api level lower!");
            return null;
        }

        if (containsAudio(channelTypes) && hasActiveSession()) {
            NimLogger.info(logTag, "start failed, because app has running session channel while start channel");
            return null;
        }

        // The local id is created and the session registered before startSession, so callers can
        // attach observers to the returned id right away.
        String localSessionId = UUID.randomUUID().toString();
        RtsSession session = newSession(localSessionId);

        session.startSession(account, channelTypes, options, notifyOption, callback);
        return localSessionId;
    }

    /**
     * Returns false for an unknown id without calling back. If the incoming session includes audio
     * and some session already has a ready RTC engine, the incoming one is refused; otherwise
     * accepting is delegated to the session and true is returned.
     */
    @Override
    public boolean accept(String localSessionId, RTSOptions options, RTSCallback<Boolean> callback) {
        if (sessions.containsKey(localSessionId)) {
            List<RTSTunnelType> channelTypes = sessions.get(localSessionId).getSessionInfo().getTunnelTypes();
            if (containsAudio(channelTypes) && hasActiveSession()) {
                // The hang-up passes no callback and the session is removed immediately, so the
                // caller learns of the refusal only through onFailed(-1).
                sessions.get(localSessionId).hangUp(null);
                removeSession(localSessionId);

                NimLogger.info(logTag, "accept failed, because app has running session channel while accept channelType =" + channelTypes);

                callback.onFailed(-1);
                return false;
            }

            sessions.get(localSessionId).acceptSession(options, callback);
            return true;
        }
        return false;
    }

    /**
     * true only means a session existed; this method does not remove the session from the map.
     */
    @Override
    public boolean close(String localSessionId, RTSCallback<Void> callback) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).hangUp(callback);
            return true;
        }

        return false;
    }

    @Override
    public boolean sendControlCommand(String localSessionId, String command, RTSCallback<Void> callback) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).sendControlCommand2(command, callback);
            return true;
        }

        return false;
    }

    /**
     * A null observer is ignored. Registering the same observer twice adds it twice, and one
     * unregister removes only one copy.
     */
    @Override
    public void observeIncomingSession(Observer<RTSData> observer, boolean register) {
        updateObservers(incomingObservers, observer, register);
    }

    /**
     * No observers are held here: observing an unknown id returns false, and the observer is not
     * kept.
     */
    @Override
    public boolean observeChannelState(String localSessionId, RTSChannelStateObserver observer, boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerChannelStateObserver(observer, register);
            return true;
        }

        return false;
    }

    /**
     * Follows the observeChannelState pattern for callee-ack events, as do the other observe
     * methods below; each works only once start or addSession has created the session.
     */
    @Override
    public boolean observeCalleeAckNotification(String localSessionId,
                                                Observer<RTSCalleeAckEvent> observer,
                                                boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerCalleeAckObserver(observer, register);
            return true;
        }

        return false;
    }

    @Override
    public boolean observeOnlineAckNotification(String localSessionId,
                                                Observer<RTSOnlineAckEvent> observer,
                                                boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerOnlineAckObserver(observer, register);
            return true;
        }

        return false;
    }

    @Override
    public boolean observeHangUpNotification(String localSessionId,
                                             Observer<RTSCommonEvent> observer,
                                             boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerHangUpObserver(observer, register);
            return true;
        }

        return false;
    }

    @Override
    public boolean observeControlNotification(String localSessionId,
                                              Observer<RTSControlEvent> observer,
                                              boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerControlObserver(observer, register);
            return true;
        }

        return false;
    }

    @Override
    public boolean observeTimeoutNotification(String localSessionId,
                                              Observer<RTSTimeOutEvent> observer,
                                              boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerTimeoutObserver(observer, register);
            return true;
        }

        return false;
    }

    /**
     * Takes info about an incoming session. Null info, or a channel id already seen, is logged and
     * ignored. Otherwise the channel id is recorded, a session is created under a new UUID, the
     * UUID is written into the info, and the incoming observers are notified.
     */
    public void addSession(SessionInfo sessionInfo) {
        if (sessionInfo == null) {
            NimLogger.info(logTag, "session info is null");
            return;
        }

        if (activeChannelIds.contains(sessionInfo.getChannelId())) {
            NimLogger.info(logTag, "session " + sessionInfo.getChannelId() + " is already exist");
            return;
        }
        activeChannelIds.add(sessionInfo.getChannelId());

        String localSessionId = UUID.randomUUID().toString();
        RtsSession session = newSession(localSessionId);
        // As an incoming session: it listens for the caller's notifications, rejects on close and
        // times out unanswered.
        session.onIncomingSession(sessionInfo);
        // Set before dispatchEvent, so observers receive RTSData whose getLocalSessionId already
        // holds the id they must pass to accept or close.
        sessionInfo.setLocalSessionId(localSessionId);

        dispatchEvent(incomingObservers, sessionInfo);
    }

    /**
     * The session is looked up by the id carried in the data; false when none matches.
     */
    @Override
    public boolean sendData(RTSTunData data) {
        RtsSession session = sessions.get(data.getSessionId());
        return session != null && session.sendTunData(data);
    }

    @Override
    public boolean observeReceiveData(String localSessionId,
                                      Observer<RTSTunData> observer,
                                      boolean register) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).registerTunDataObserver(observer, register);
            return true;
        }

        return false;
    }

    /**
     * setMute and setSpeaker silently do nothing for an unknown id.
     */
    @Override
    public void setMute(String localSessionId, boolean muted) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).muteLocalAudio(muted);
        }
    }

    @Override
    public void setSpeaker(String localSessionId, boolean open) {
        if (sessions.containsKey(localSessionId)) {
            sessions.get(localSessionId).setSpeakerOn(open);
        }
    }

    /**
     * An unknown id reads as not muted; isSpeakerOn likewise reads as false.
     */
    @Override
    public boolean isMuted(String localSessionId) {
        return sessions.containsKey(localSessionId) && sessions.get(localSessionId).isLocalAudioMuted();
    }

    @Override
    public boolean isSpeakerOn(String localSessionId) {
        return sessions.containsKey(localSessionId) && sessions.get(localSessionId).isSpeakerOn();
    }

    /**
     * True as soon as any session reports its RTC engine ready; start and accept use it to allow
     * only one session with audio at a time.
     */
    private boolean hasActiveSession() {
        for (Map.Entry<String, RtsSession> entry : sessions.entrySet()) {
            RtsSession session = entry.getValue();
            if (session.isRtcEngineReady()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only an AUDIO entry in the tunnel list counts.
     */
    private boolean containsAudio(List<RTSTunnelType> channelTypes) {
        return channelTypes.contains(RTSTunnelType.AUDIO);
    }

    /**
     * A null list or null observer is ignored; remove drops the first equal entry.
     */
    private <T> void updateObservers(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        if (observers == null || observer == null) {
            return;
        }

        if (register) {
            observers.add(observer);
        } else {
            observers.remove(observer);
        }
    }

    /**
     * Iterates over a copy, so an observer that unregisters inside onEvent does not disturb the
     * loop; observers run in registration order on the calling thread.
     */
    private <T> void dispatchEvent(List<Observer<T>> observers, T data) {
        if (observers == null || observers.isEmpty()) {
            return;
        }

        List<Observer<T>> list = new ArrayList<>(observers.size());
        list.addAll(observers);
        for (Observer<T> observer : list) {
            observer.onEvent(data);
        }
    }

    /**
     * Only sessions created afterwards by newSession receive the new proxy.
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
