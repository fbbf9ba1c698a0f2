/*
 * Runs one real-time session. It starts an outgoing call, takes or rejects an incoming one, or
 * joins a multi-user session through RTSService requests. Once a session exists, it opens a data
 * tunnel through RtsEngine and an audio tunnel through IRtcEngine, according to the session's
 * tunnel types. Server events come in through rtsEventObserver, filtered by channel id, and engine
 * events through rtsListener and rtcEventHandler; all of them are passed on to the registered
 * observers. State is shared through sessionInfo, accountIdMap and a few flags, and every timer
 * runs on mainHandler. sessionInfo must be set, by startSession, joinSession or onIncomingSession,
 * before accept, hang-up, control or data calls do anything, and closeSession undoes all of it.
 */
package com.netease.nimlib.rts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.rts.protocol.packet.response.model.TunnelInfo;
import com.netease.nimlib.rts.rtc.RtcConfigBuilder;
import com.netease.nimlib.rts.internal.RtsEngine;
import com.netease.nimlib.rts.internal.RtsEngineConfig;
import com.netease.nimlib.rts.internal.RtsEngineListener;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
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
import com.netease.nimlib.storage.dir.StorageType;
import com.netease.nimlib.storage.dir.StorageUtil;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rts 会话对象
 */
@SuppressWarnings("unchecked")
class RtsSession {

    private final String logTag = "Session";
    /**
     * The keep-calling task re-sends its notify every 5000 ms for as long as the server reports
     * invitees still to call.
     */
    private final int keepCallingIntervalMs = 5000; // 5s
    /**
     * After callTimeoutMs with no callee answer, outgoingTimeoutTask hangs up and reports
     * OUTGOING_TIMEOUT.
     */
    private final int callTimeoutMs = 40000; // 40s
    /**
     * After ackTimeoutMs with no accept or reject, incomingTimeoutTask closes the incoming session
     * and reports INCOMING_TIMEOUT.
     */
    private final int ackTimeoutMs = 40000; // 40s。

    /**
     * A non-null value means a session is current; hasSession, checkSession and resetState key on
     * it. The channel id, tunnel types, tunnel info and the ack time used as engine user id are
     * all read from it.
     */
    private SessionInfo sessionInfo;
    private SessionRegistry sessionRegistry;
    private RTSOptions options;
    /**
     * The data-tunnel engine. startRts creates it and closeRts sets it back to null; sendTunData
     * and reconnect do nothing while it is null.
     */
    private RtsEngine rtsEngine;
    private RtsEngineConfig engineConfig;
    /**
     * Read only when an engine starts, where it is copied field by field into the data or audio
     * engine config, so a change takes effect from the next channel start.
     */
    private RTSNetworkProxy networkProxy;
    /**
     * userId - account 对照表
     */
    private Map<String, Long> accountIdMap = new ConcurrentHashMap<>();
    /**
     * Uids the data engine reported as joined before their account was known. queryUsersTask polls
     * the server while this list is non-empty, and only handleAccountIdMapping removes entries.
     */
    private List<Long> pendingUserIds = new Vector<>();

    private Handler mainHandler;
    private String localSessionId;

    /**
     * The create or join request still in flight, kept so that hangUp or leaveSession can abort
     * it; each of its callbacks clears it first.
     */
    private AbortableFuture<SessionInfo> pendingRequest;

    /**
     * Set by onIncomingSession and cleared by startSession, joinSession and resetState; hangUp
     * uses it to choose between rejecting and hanging up.
     */
    private boolean incoming = false;
    /**
     * Only joinSession sets this to true. It makes leaveSession legal and accept and hangUp
     * illegal, and it decides whether onAuthResult or onUserJoin marks the data channel
     * established.
     */
    private boolean multiUser = false;
    /**
     * Guards the one-time onChannelEstablished report for the data tunnel; resetState leaves it
     * untouched.
     */
    private boolean channelEstablished = false;
    /**
     * True while a join request is in flight. Extra joinSession calls made meanwhile only queue
     * their callback in joinCallbacks.
     */
    private boolean joining = false;

    /**
     * The engine callbacks loop over this list directly rather than over a copy, so an observer
     * must not register or unregister from inside one of those callbacks.
     */
    private List<RTSChannelStateObserver> channelStateObservers = new ArrayList<>(1);

    /**
     * This list and the five below are notified through notifyObservers, which copies each list
     * first, so an observer may unregister itself inside onEvent.
     */
    private List<Observer<RTSCalleeAckEvent>> calleeAckObservers = new ArrayList<>();
    private List<Observer<RTSOnlineAckEvent>> onlineAckObservers = new ArrayList<>();
    private List<Observer<RTSCommonEvent>> hangUpObservers = new ArrayList<>();
    private List<Observer<RTSControlEvent>> controlObservers = new ArrayList<>();
    private List<Observer<RTSTimeOutEvent>> timeoutObservers = new ArrayList<>();
    private List<Observer<RTSTunData>> tunDataObservers = new ArrayList<>();

    /**
     * The audio-tunnel engine. createRtcEngine sets it and destroyRtcEngine sets it back to null;
     * isRtcEngineReady reports whether it exists.
     */
    private IRtcEngine rtcEngine;
    /**
     * joinRtcChannel replaces this with the builder's output each time it joins.
     */
    private RtcConfig rtcConfig = new RtcConfig();

    /**
     * Set in onCallEstablished and cleared in resetState. Until it is set, mute and speaker
     * requests are stored in the pending fields instead of going to the engine.
     */
    private boolean rtcEstablished = false;
    /**
     * -1 means nothing is pending, 0 means off and 1 means on. onCallEstablished applies the value
     * and sets it back to -1; resetState also resets it.
     */
    private byte pendingSpeakerOn = -1;
    private byte pendingMute = -1;

    /**
     * The handler is bound to the main looper of the client's context, so timer tasks and the
     * session changes they make run on the main thread.
     */
    static RtsSession create(String localSessionId, SessionRegistry sessionRegistry) {
        return new RtsSession(NimClient.getContext(), localSessionId, sessionRegistry);
    }

    private RtsSession(Context context, String localSessionId, SessionRegistry sessionRegistry) {
        mainHandler = new Handler(context.getMainLooper());
        this.localSessionId = localSessionId;
        this.sessionRegistry = sessionRegistry;
    }

    /**
     * Must be set before the channels start; engines already running keep their old proxy
     * settings.
     */
    void setNetworkProxy(RTSNetworkProxy networkProxy) {
        this.networkProxy = networkProxy;
    }

    /**
     * Resolves the target uid as follows: a null account gives uid 0, and an account in
     * accountIdMap gives its mapped uid, for example "a" mapped to 7 sends with uid 7. An unmapped
     * account, a missing engine or a session without a DATA tunnel makes it return false without
     * sending.
     */
    boolean sendTunData(RTSTunData rtsTunData) {
        if (rtsEngine == null) {
            return false;
        }
        boolean hasAccountUid = true;
        // The -1 survives only when hasAccountUid is false, and in that case nothing is sent.
        long uid = -1;
        if (rtsTunData.getAccount() == null) {
            uid = 0;
        } else if (accountIdMap.containsKey(rtsTunData.getAccount())) {
            // getAccountUid returns a boxed Long; the containsKey check above keeps unboxing from
            // meeting null.
            uid = getAccountUid(rtsTunData.getAccount());
        } else {
            hasAccountUid = false;
        }
        if (hasAccountUid && hasDataTunnel()) {
            return rtsEngine.sendData(rtsTunData.getData(), rtsTunData.getLength(), uid);
        } else {
            return false;
        }
    }

    /**
     * When a session already exists, the callback is simply handed the current session; when a
     * join is already in flight, the callback joins the queue. Otherwise it issues joinSession2
     * for localSessionId, and when that succeeds every queued callback gets the outcome through
     * joinCallback, after which the queue is cleared.
     */
    void joinSession(final RTSCallback<RTSData> callback, boolean recordDataTun) {
        NimLogger.info(logTag, "joinSession called");
        if (hasSession()) {
            NimLogger.info(logTag, "joinSession when isCurrentChatValid");
            // The callback runs later on the main thread rather than inside this call.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    joinCurrentSession(callback);
                }
            });
            return;
        }
        if (joining) {
            NimLogger.info(logTag, "joinSession when joining");
            joinCallbacks.add(callback);
            return;
        }
        incoming = false;
        multiUser = true;
        // When recordDataTun is false, the options field keeps whatever value it already held.
        if (recordDataTun) {
            options = new RTSOptions().setRecordDataTun(recordDataTun);
        }
        joining = true;
        joinCallbacks.add(callback);
        pendingRequest = NIMClient.getService(RTSService.class).joinSession2(localSessionId);
        pendingRequest.setCallback(new RequestCallback<SessionInfo>() {
            @Override
            public void onSuccess(SessionInfo param) {
                joining = false;
                pendingRequest = null;
                param.setLocalSessionId(localSessionId);
                // A joined session carries only a data tunnel, so startRts is called directly
                // rather than startAllChannels, and hasAudioTunnel is false for it.
                param.setTunnelTypes(Collections.singletonList(RTSTunnelType.DATA));
                param.setAccount(null);
                setSessionInfo(param);
                NIMClient.getService(RTSObserver.class).observeEvent(rtsEventObserver, true);
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
                // The data engine's start result decides whether the queued callbacks see success
                // or failure code -1.
                if (startRts()) {
                    notifySuccess(joinCallback, param);
                    NimLogger.info(logTag, "joinSession success");
                } else {
                    notifyFailed(joinCallback, -1);
                    NimLogger.info(logTag, "joinSession failed");
                }
                // Clearing after delivery means the next join starts with an empty queue.
                joinCallbacks.clear();
            }

            @Override
            public void onFailed(int code) {
                joining = false;
                pendingRequest = null;
                // joining was reset just above, so closeSession skips its own
                // joinCallbacks.clear(); the queue stays filled until notifyFailed has reached
                // every callback, and is emptied on the next line.
                closeSession();
                notifyFailed(joinCallback, code);
                joinCallbacks.clear();
                NimLogger.info(logTag, "joinSession failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                joining = false;
                pendingRequest = null;
                closeSession();
                notifyException(joinCallback, exception);
                joinCallbacks.clear();
            }
        });
    }

    /**
     * SessionInfo is handed over where RTSData is expected, so the callback receives the live
     * sessionInfo object.
     */
    private void joinCurrentSession(RTSCallback<RTSData> callback) {
        notifySuccess(callback, getSessionInfo());
    }

    /**
     * Allowed while a join is still in flight, even before any session exists. It fails with -1
     * when there is no session and no join, and fails with an exception in a one-to-one session.
     * Because joining is still true when closeSession runs, queued join callbacks are dropped
     * without being notified.
     */
    boolean leaveSession(RTSCallback<Void> callback) {
        NimLogger.info(logTag, "leaveSession");
        if (!joining && !checkSession(callback, "current session info is null when invoke leaveSession")) {
            return false;
        }
        if (!multiUser) {
            notifyException(callback, new RuntimeException("leaveSession only work in multi user session!"));
            return false;
        }
        if (pendingRequest != null) { // cancel the pending request
            NimLogger.info(logTag, "hang up before call has response, now abort call and hang up automatically");
            pendingRequest.abort();
            pendingRequest = null;
        }
        // The caller's success is reported only after the engines are closed and the state is
        // reset.
        closeSession();
        notifySuccess(callback, null);
        return true;
    }

    /**
     * Outgoing call. On success it stores the session with the local id, the requested tunnels and
     * the peer account, starts keep-calling when there are invitees, registers the event and
     * online-status observers, and arms the outgoing timeout. No channel opens here;
     * handleCalleeAck opens them once the callee agrees. On failure or exception the session is
     * closed before the callback is told.
     */
    public void startSession(final String account, final List<RTSTunnelType> tunnelTypes, RTSOptions options, RTSNotifyOption notifyOption, final RTSCallback<RTSData> callback) {
        incoming = false;
        this.options = options;
        pendingRequest = NIMClient.getService(RTSService.class).createSession1(tunnelTypes, account, notifyOption);
        pendingRequest.setCallback(new RequestCallback<SessionInfo>() {
            @Override
            public void onSuccess(SessionInfo result) {
                pendingRequest = null;
                result.setLocalSessionId(localSessionId);
                result.setTunnelTypes(tunnelTypes);
                result.setAccount(account);
                setSessionInfo(result);
                startKeepCallingTimer();
                NIMClient.getService(RTSObserver.class).observeEvent(rtsEventObserver, true);
                NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
                // The outgoing timer starts before the caller is told of success, so a hang-up
                // inside the callback cancels it.
                startOutgoingTimer();
                notifySuccess(callback, result);
                NimLogger.info(logTag, "start success");
            }

            @Override
            public void onFailed(int code) {
                pendingRequest = null;
                closeSession();
                notifyFailed(callback, code);
                NimLogger.info(logTag, "start failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                pendingRequest = null;
                closeSession();
                notifyException(callback, exception);
            }
        });
    }

    /**
     * Removing the incoming timer comes first, so the timeout is cancelled even when the checks
     * below then fail.
     */
    public void acceptSession(RTSOptions options, final RTSCallback<Boolean> callback) {
        this.options = options;
        mainHandler.removeCallbacks(incomingTimeoutTask);
        if (!checkSession(callback, "current session info is null when invoke accept")) {
            return;
        }
        if (multiUser) {
            notifyException(callback, new RuntimeException("accept don't work in multi user session!"));
            return;
        }
        // When the server accepts, the callee side opens its channels and reports through the
        // Boolean whether every requested tunnel started.
        NIMClient.getService(RTSService.class).acceptSession1(sessionInfo).setCallback(new RequestCallback<Void>() {
            @Override
            public void onSuccess(Void param) {
                // The session can end while the request is in flight, for example through a peer
                // hang-up or a kick-out; the callback then gets -1 and no channel starts.
                if (!checkSession(callback, "current session info is null when accept request has response")) {
                    return;
                }
                boolean channelReady = startAllChannels();
                NimLogger.info(logTag, "startAllChannel " + channelReady);
                notifySuccess(callback, channelReady);
                NimLogger.info(logTag, "accept success");
            }

            @Override
            public void onFailed(int code) {
                closeSession();
                notifyFailed(callback, code);
                NimLogger.info(logTag, "accept failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                closeSession();
                notifyException(callback, exception);
            }
        });
    }

    /**
     * Ends a one-to-one session from either side; a multi-user session must use leaveSession
     * instead.
     */
    void hangUp(final RTSCallback<Void> callback) {
        if (!checkSession(callback, "current session info is null when invoke hang up")) {
            return;
        }
        if (multiUser) {
            notifyException(callback, new RuntimeException("hangUp don't work in multi user session!"));
            return;
        }
        // For example, on an incoming call that has been accepted and whose audio call is
        // established, rtcEstablished is true, so the hang-up path below is taken instead of a
        // reject.
        boolean connected = rtcEstablished || channelEstablished;
        if (incoming && !connected) {
            mainHandler.removeCallbacks(incomingTimeoutTask);
            // An incoming call that never connected is rejected rather than hung up, and its
            // pending timeout is cancelled first.
            NIMClient.getService(RTSService.class).rejectSession1(sessionInfo).setCallback(new ResultCallback(callback, "reject"));
        } else {
            // If the create request has not answered yet, it is aborted and the method returns
            // before any hang-up request or closeSession.
            if (pendingRequest != null) { // cancel the pending request
                NimLogger.info(logTag, "hang up before session has response, now abort session and hang up automatically");
                pendingRequest.abort();
                pendingRequest = null;
                return;
            }
            NIMClient.getService(RTSService.class).hangUpSession1(sessionInfo.getChannelId()).setCallback(new ResultCallback(callback, "hang up"));
        }
        // The session is closed right after the request is sent, without waiting for the server;
        // ResultCallback only relays the request's outcome.
        closeSession();
    }

    void sendControlCommand2(String commandInfo, final RTSCallback<Void> callback) {
        if (!checkSession(callback, "current session info is null when invoke send control command")) {
            return;
        }
        byte sendType = 0;
        // The command goes to the server for this channel with send type 0; the result goes back
        // through ResultCallback.
        NIMClient.getService(RTSService.class).sendControlCommand(sessionInfo.getChannelId(), sendType, commandInfo).setCallback(new ResultCallback(callback, "send control command"));
    }

    /**
     * Only the data engine is reconnected; the audio engine is left as it is.
     */
    void reconnect() {
        if (sessionInfo == null) {
            return;
        }
        NimLogger.info(logTag, "reconnect...");
        if (hasDataTunnel() && rtsEngine != null) {
            rtsEngine.reconnect();
            NimLogger.info(logTag, "rtsEngine reconnect");
        }
    }

    /**
     * RTS events are delivered for every channel, so only those matching the current session's
     * channel id go on. The casts below rely on each event type arriving as its matching event
     * subclass; types not listed here are ignored.
     */
    private Observer<ChannelEvent> rtsEventObserver = new Observer<ChannelEvent>() {
        @Override
        public void onEvent(ChannelEvent channelEvent) {
            if (sessionInfo == null) {
                NimLogger.info(logTag, "on rts event , but session is null");
                return;
            }
            // The event's getTimestamp value is the one compared with the session's channel id.
            long channelId = channelEvent.getTimestamp();
            if (sessionInfo.getChannelId() != channelId) {
                return;
            }
            RTSCommonEvent rtsNotification = channelEvent.getEvent();
            // Stamping the local session id lets observers tell which local session an event
            // belongs to.
            rtsNotification.setLocalSessionId(localSessionId);
            RTSEventType type = rtsNotification.getEvent();
            if (type == RTSEventType.CALLEE_ACK_AGREE || type == RTSEventType.CALLEE_ACK_REJECT) {
                handleCalleeAck((RTSCalleeAckEvent) rtsNotification);
            } else if (type == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE || type == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT) {
                handleOnlineAck((RTSOnlineAckEvent) rtsNotification);
            } else if (type == RTSEventType.PEER_HANG_UP) {
                handleHangUp(rtsNotification);
            } else if (type == RTSEventType.CONTROL_NOTIFICATION) {
                handleControl((RTSControlEvent) rtsNotification);
            } else if (type == RTSEventType.NOTIFY_ACCOUNT_ID_MAPPING) {
                handleAccountIdMapping((UserTimestampEvent) rtsNotification);
            }
        }
    };

    /**
     * Example: with pending uids [7, 9] and a mapping {"a": 7}, uid 7 leaves the list and
     * rtsListener.onUserJoin(7) runs again. This time it finds "a" and reports the join. Uid 9
     * stays pending, so queryUsersTask keeps polling for it.
     */
    private void handleAccountIdMapping(UserTimestampEvent mappingEvent) {
        if (mappingEvent.getUserTimestamps() != null) {
            putAccountIdMap(mappingEvent.getUserTimestamps());
            // Uids that are now mapped leave pendingUserIds, which is what stops queryUsersTask
            // from repeating, and join as a known uid does.
            for (Long uid : mappingEvent.getUserTimestamps().values()) {
                // uid is a boxed Long, so Vector.remove(Object) removes by value instead of by
                // index.
                if (pendingUserIds.remove(uid)) {
                    rtsListener.onUserJoin(uid);
                }
            }
        }
    }

    /**
     * Only the two kick-out statuses close the session, and no session observer is told of that
     * closure; every other status is ignored.
     */
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode status) {
            switch (status) {
                case KICKOUT:
                case KICK_BY_OTHER_CLIENT:
                    NimLogger.info(logTag, "received kick out");
                    closeSession();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Caller side. Either answer cancels the outgoing timeout. An agree opens every requested
     * channel and records readiness on the event, while a reject closes the session. Observers are
     * told only afterwards, so they see channels already started or the session already gone.
     */
    private void handleCalleeAck(RTSCalleeAckEvent callee) {
        mainHandler.removeCallbacks(outgoingTimeoutTask);
        boolean accept = callee.getEvent() == RTSEventType.CALLEE_ACK_AGREE;
        if (accept) {
            boolean channelReady = startAllChannels();
            callee.setChannelIsReady(channelReady);
            NimLogger.info(logTag, "startEngine " + callee.isTunReady());
        } else {
            closeSession();
        }
        notifyObservers(calleeAckObservers, callee);
        NimLogger.info(logTag, "received callee ack " + (accept ? "agree" : "reject"));
    }

    /**
     * Any answer from one of the callee's other clients closes the session here, whether it agreed
     * or rejected.
     */
    private void handleOnlineAck(RTSOnlineAckEvent online) {
        closeSession();
        notifyObservers(onlineAckObservers, online);
        NimLogger.info(logTag, "received online client " + online.getClientType() + " ack " + (online.getEvent() == RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ? "agree" : "reject"));
    }

    private void handleHangUp(RTSCommonEvent hangup) {
        // With a null callback, checkSession only logs when there is no session.
        if (!checkSession(null, "current session info is null when received a hang up notify")) {
            return;
        }
        closeSession();
        notifyObservers(hangUpObservers, hangup);
        NimLogger.info(logTag, "received hang up notification");
    }

    private void handleControl(RTSControlEvent control) {
        NimLogger.info(logTag, "received control notification, commandInfo=" + control.getCommandInfo());
        notifyObservers(controlObservers, control);
    }

    /**
     * Starts audio first and then data, each only when the session lists that tunnel type. A
     * failure of one does not stop the other, and any exception counts as failure. The result is
     * true only when every requested tunnel started, so a session with neither type returns true.
     */
    private boolean startAllChannels() {
        boolean ret = true;
        try {
            if (hasAudioTunnel()) {
                boolean audioReady = createRtcEngine();
                if (!audioReady) {
                    NimLogger.info(logTag, "start rtc failed");
                    ret = false;
                } else {
                    NimLogger.info(logTag, "start rtc success");
                }
            }
            if (hasDataTunnel()) {
                boolean dataReady = startRts();
                if (!dataReady) {
                    NimLogger.info(logTag, "start rts failed");
                    ret = false;
                } else {
                    NimLogger.info(logTag, "start rtc success");
                }
            }
        } catch (Exception e) {
            ret = false;
            NimLogger.info(logTag, "start all channel exception:" + e.getMessage());
        }
        NimLogger.info(logTag, "start all channel" + ret);
        return ret;
    }

    /**
     * Closes both engines but keeps sessionInfo and the observer registrations. closeSession uses
     * it, and so do the peer-leave handlers in one-to-one sessions.
     */
    private void closeAllChannels() {
        destroyRtcEngine();
        closeRts();
        NimLogger.info(logTag, "closeAllChannel completed");
    }

    /**
     * Callee side. It stores the session, registers the observers and arms the incoming timeout;
     * the channels open only when acceptSession succeeds.
     */
    void onIncomingSession(SessionInfo info) {
        setSessionInfo(info);
        incoming = true;
        NIMClient.getService(RTSObserver.class).observeEvent(rtsEventObserver, true);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, true);
        startIncomingTimer();
        NimLogger.info(logTag, "received incoming session, session info = " + info.toString());
    }

    /**
     * Order of teardown: drop the session from the registry, cancel all four timer tasks,
     * unregister both global observers, close both engines, then reset the state.
     */
    private void closeSession() {
        sessionRegistry.removeSession(localSessionId);
        mainHandler.removeCallbacks(queryUsersTask);
        mainHandler.removeCallbacks(incomingTimeoutTask);
        mainHandler.removeCallbacks(outgoingTimeoutTask);
        mainHandler.removeCallbacks(keepCallingTask);
        NIMClient.getService(RTSObserver.class).observeEvent(rtsEventObserver, false);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        closeAllChannels();
        resetState();
        // When a join was still in flight, queued join callbacks are dropped here without being
        // notified.
        if (joining) {
            joining = false;
            joinCallbacks.clear();
        }
        NimLogger.info(logTag, "close session");
    }

    /**
     * Dereferences sessionInfo, so callers must make sure a session is set.
     */
    private boolean hasAudioTunnel() {
        return sessionInfo.getTunnelTypes().contains(RTSTunnelType.AUDIO);
    }

    private boolean hasDataTunnel() {
        return sessionInfo.getTunnelTypes().contains(RTSTunnelType.DATA);
    }

    /*
     * Rts Engine
     */
    private boolean startRts() {
        // A new engine is bound to rtsListener and the log directory before startRtsEngine
        // configures it. When that start fails, the created engine stays in rtsEngine.
        NimLogger.info(logTag, "startRTS");
        rtsEngine = RtsEngine.create(NimClient.getContext(), rtsListener, null, StorageUtil.getDirectory(StorageType.TYPE_LOG));
        return startRtsEngine();
    }

    /**
     * Disconnects before disposing. Afterwards the field is null, so a second call does nothing.
     */
    private void closeRts() {
        if (rtsEngine != null) {
            rtsEngine.disconnect();
            rtsEngine.dispose();
            rtsEngine = null;
            NimLogger.info(logTag, "closeRTS completed");
        }
    }

    /**
     * Fails without a session or without DATA tunnel info. The user id is the session's ack time
     * as a decimal string, and the encrypt token is the channel id's decimal digits as bytes, so
     * channel 12345 gives the bytes of "12345".
     */
    private boolean startRtsEngine() {
        if (sessionInfo == null) {
            return false;
        }
        TunnelInfo param = sessionInfo.getTunnelInfo(RTSTunnelType.DATA);
        if (param == null) {
            return false;
        }
        engineConfig = new RtsEngineConfig();
        engineConfig.userId = Long.toString(sessionInfo.getAckTime());
        engineConfig.serverAddresses = param.getServerAddresses();
        engineConfig.token = param.getToken();
        engineConfig.channelId = sessionInfo.getChannelId();
        engineConfig.encryptToken = Long.toString(sessionInfo.getChannelId()).getBytes();
        engineConfig.encryptType = 0;

        // Data recording is configured only when options were supplied.
        if (options != null) {
            engineConfig.recordData = options.isRecordDataTun();
        }

        if (networkProxy != null) {
            RtsEngineConfig.RtsProxyConfig proxyConfig = new RtsEngineConfig.RtsProxyConfig();

            proxyConfig.scheme = networkProxy.scheme;
            proxyConfig.userName = networkProxy.userName;
            proxyConfig.userPassword = networkProxy.userPassword;
            proxyConfig.host = networkProxy.host;
            proxyConfig.port = networkProxy.port;

            engineConfig.proxy = proxyConfig;
        }

        long start = System.currentTimeMillis();
        boolean ok = rtsEngine.start(engineConfig);
        long end = System.currentTimeMillis();
        NimLogger.info(logTag, "startRtsEngine " + ok + ", using time =" + (end - start));
        return ok;
    }

    /**
     * Data-engine callbacks, passed on to the channel observers as DATA events. Engine uids are
     * turned into accounts through accountIdMap.
     */
    private RtsEngineListener rtsListener = new RtsEngineListener() {
        @Override
        public void onConnected() {
            NimLogger.info(logTag, "rts onConnected success");
        }

        @Override
        public void onConnectError(int status) {
            NimLogger.error(logTag, "rts onConnectError, code=" + status);
            for (RTSChannelStateObserver observer : channelStateObservers) {
                // The channel id reported is 0 once the session is gone.
                observer.onConnectResult(localSessionId, RTSTunnelType.DATA, sessionInfo == null ? 0 : sessionInfo.getChannelId(), status, null);
            }
        }

        @Override
        public void onAuthResult(int authCode, String recordId, String desc) {
            NimLogger.info(logTag, "rts onAuthResult, code=" + authCode);
            // In a multi-user session the data channel counts as established on successful
            // auth (code 200); in a one-to-one session that happens in onUserJoin on the first
            // peer whose account is known. The flag is set once, and every observer is told.
            boolean established = multiUser && !channelEstablished && authCode == 200;
            if (established) {
                channelEstablished = true;
            }
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onConnectResult(localSessionId, RTSTunnelType.DATA, sessionInfo == null ? 0 : sessionInfo.getChannelId(), authCode, desc);
                if (established) {
                    observer.onChannelEstablished(localSessionId, RTSTunnelType.DATA);
                }
            }
            // A failed auth closes only the data engine; the session itself and the audio engine
            // stay.
            if (authCode != 200) {
                closeRts();
            }
        }

        @Override
        public void onUserJoin(long uid) {
            NimLogger.info(logTag, "rts onUserJoin, id=" + uid);
            // Example: uid 7 is not mapped yet, so it is queued and a query is set for 500 ms
            // later. A second unknown join restarts that delay because the queued task is removed
            // first. Once a mapping arrives, handleAccountIdMapping calls this method again with
            // 7.
            String account = getAccountByUid(uid);
            if (TextUtils.isEmpty(account)) {
                pendingUserIds.add(uid);
                mainHandler.removeCallbacks(queryUsersTask);
                mainHandler.postDelayed(queryUsersTask, 500);
            } else {
                // Set once, outside the loop, so that every observer hears of the establishment.
                boolean established = !multiUser && !channelEstablished;
                if (established) {
                    channelEstablished = true;
                }
                for (RTSChannelStateObserver observer : channelStateObservers) {
                    if (established) {
                        observer.onChannelEstablished(localSessionId, RTSTunnelType.DATA);
                    }
                    observer.onUserJoin(localSessionId, RTSTunnelType.DATA, account);
                }
            }
        }

        @Override
        public void onUserLeave(long uid, int reason) {
            NimLogger.info(logTag, "rts onUserLeave, account=" + uid + ", event=" + reason);
            String account = getAccountByUid(uid);
            if (!TextUtils.isEmpty(account)) {
                for (RTSChannelStateObserver observer : channelStateObservers) {
                    observer.onUserLeave(localSessionId, RTSTunnelType.DATA, account, reason);
                }
            }
            // Only the engines close here; sessionInfo and the observers stay until the session
            // itself is closed.
            if (!multiUser) {
                closeAllChannels();
            }
        }

        @Override
        public void onDisconnectServer() {
            NimLogger.error(logTag, "rts onDisconnectServer");
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onDisconnectServer(localSessionId, RTSTunnelType.DATA);
            }
        }

        @Override
        public void onData(byte[] data, int len, long timestamp, long sender) {
            // Data from a sender whose account is unknown, or arriving when no data observer is
            // registered, is dropped.
            String account = getAccountByUid(sender);
            if (tunDataObservers.size() > 0 && !TextUtils.isEmpty(account)) {
                RTSTunData rtsData = new RTSTunData(localSessionId, account, data, len);
                notifyObservers(tunDataObservers, rtsData);
            }
        }
    };

    /**
     * Asks the server about the pending uids and repeats every 1000 ms until the list is empty or
     * the session is gone. closeSession also cancels it.
     */
    private Runnable queryUsersTask = new Runnable() {
        @Override
        public void run() {
            if (pendingUserIds.size() == 0 || sessionInfo == null) {
                return;
            }
            // The same shared list is passed on each round.
            NIMClient.getService(RTSService.class).queryUserAccounts(sessionInfo.getLocalSessionId(), pendingUserIds);
            mainHandler.postDelayed(this, 1000);
        }
    };

    /*
     * Rtc Engine
     */
    private IRtcEventHandler rtcEventHandler = new IRtcEventHandler() {

        @Override
        public void onJoinedChannel(int code, String audioFile, String videoFile, int elapsed) {
            NimLogger.info(logTag, "rtc onConnectedServer, code=" + code);
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onConnectResult(localSessionId, RTSTunnelType.AUDIO, sessionInfo == null ? 0 : sessionInfo.getChannelId(), code, audioFile);
            }
            if (code != 200) {
                destroyRtcEngine();
            }
        }

        @Override
        public void onLeaveChannel(SessionStats stats) {
            // Leaving the channel is reported to observers as a disconnect.
            NimLogger.error(logTag, "rtc onDisconnectServer");
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onDisconnectServer(localSessionId, RTSTunnelType.AUDIO);
            }
        }

        @Override
        public void onUserJoined(long uid) {
            NimLogger.info(logTag, "rtc onUserJoin, id=" + uid);
            // An audio join says nothing of the data tunnel; the audio tunnel's establishment is
            // reported by onCallEstablished.
            for (RTSChannelStateObserver observer : channelStateObservers) {
                // The account is null when the uid is unmapped; the audio side, unlike the data
                // side, does not queue unknown uids.
                observer.onUserJoin(localSessionId, RTSTunnelType.AUDIO, getAccountByUid(uid));
            }
        }

        @Override
        public void onUserLeave(long uid, RtcStats stats, int event) {
            NimLogger.info(logTag, "rtc onUserLeave, account=" + uid + ", event=" + event);
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onUserLeave(localSessionId, RTSTunnelType.AUDIO, getAccountByUid(uid), event);
            }
            // In a one-to-one session, the peer leaving the audio channel closes both engines.
            if (!multiUser) {
                closeAllChannels();
            }
        }

        @Override
        public void onProtocolIncompatible(int status) {
            NimLogger.error(logTag, "rtc onProtocolIncompatible " + status);
            // Status 0 and every other status map to two different error codes for the observers.
            if (status == 0) {
                for (RTSChannelStateObserver observer : channelStateObservers) {
                    observer.onError(localSessionId, RTSTunnelType.AUDIO, 50);
                }
            } else {
                for (RTSChannelStateObserver observer : channelStateObservers) {
                    observer.onError(localSessionId, RTSTunnelType.AUDIO, 51);
                }
            }
        }

        @Override
        public void onDisconnectServer(int status) {
            NimLogger.error(logTag, "rtc onDisconnectServer");
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onDisconnectServer(localSessionId, RTSTunnelType.AUDIO);
            }
        }

        @Override
        public void onNetworkQuality(long account, int wanQuality, NetStats netStats) {
            NimLogger.info(logTag, "rtc onNetworkStatusChange " + wanQuality);
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onNetworkStatusChange(localSessionId, RTSTunnelType.AUDIO, wanQuality);
            }
        }

        @Override
        public void onCallEstablished() {
            NimLogger.info(logTag, "rtc onCallEstablished");
            for (RTSChannelStateObserver observer : channelStateObservers) {
                observer.onChannelEstablished(localSessionId, RTSTunnelType.AUDIO);
            }
            // Mute and speaker choices made before the call was established are applied here.
            // rtcEstablished is then set, so later calls go straight to the engine.
            if (pendingMute != -1) {
                rtcEngine.muteLocalAudioStream(pendingMute == 1);
                pendingMute = -1;
            }
            if (pendingSpeakerOn != -1) {
                rtcEngine.setSpeakerphoneOn(pendingSpeakerOn == 1);
                pendingSpeakerOn = -1;
            }
            rtcEstablished = true;
        }

        @Override
        public void onDeviceEvent(int code, String param) {
            NimLogger.info(logTag, "rtc onDeviceEvent－>" + code);
            // Only these two device codes are raised to observers, as error 1; every other code is
            // only logged.
            if (code == 3002 || code == 3003) {
                for (RTSChannelStateObserver observer : channelStateObservers) {
                    observer.onError(localSessionId, RTSTunnelType.AUDIO, 1);
                }
            }
        }

        // The frame filters return fixed values, and the media callbacks below have empty bodies,
        // so those engine events leave the session unchanged.
        @Override
        public boolean onVideoFrameFilter(VideoFrame videoFrame, boolean captured) {
            return true;
        }

        @Override
        public void onAudioEffectPreload(int id, int error) {

        }

        @Override
        public void onAudioEffectPlayEvent(int id, int event) {

        }

        @Override
        public void onAudioMixingEvent(int event) {

        }

        @Override
        public void onAudioMixingProgressUpdated(long position, long duration) {

        }

        @Override
        public void onAudioRecordingStart(String path) {

        }

        @Override
        public void onAudioRecordingCompletion(String file) {

        }

        @Override
        public void onVideoFpsReported(long account, int fps) {

        }

        @Override
        public void onUserMuteAudio(long account, boolean mute) {

        }

        @Override
        public void onUserMuteVideo(long account, boolean mute) {

        }

        @Override
        public void onLiveEvent(int liveEvent) {

        }

        @Override
        public void onSubscribeAudioResult(int status) {

        }

        @Override
        public void onUnsubscribeVideoResult(long account, int mediaType, int status) {

        }

        @Override
        public void onUserEnableVideo(long account, boolean enable) {

        }

        @Override
        public void onVideoFrameResolutionChanged(long account, int width, int height, int rotate) {

        }

        @Override
        public void onFirstVideoFrameRendered(long account) {

        }

        @Override
        public void onConnectionTypeChanged(int newConnectionType) {

        }

        @Override
        public void onTakeSnapshotResult(long account, boolean ret, String filePath) {

        }

        @Override
        public void onAVRecordingStart(long uid, String filePath) {

        }

        @Override
        public void onAVRecordingCompletion(long uid, String filePath) {

        }

        @Override
        public void onAudioDeviceChanged(int selected, Set<Integer> availableDevices, boolean available) {

        }

        @Override
        public void onLowStorageSpaceWarning(long availableSize) {

        }

        @Override
        public void onSessionStats(SessionStats sessionStats) {

        }

        @Override
        public void onReloginCallback(int ret, RtcConfig config) {

        }

        @Override
        public void onFirstVideoFrameAvailable(long account) {

        }

        @Override
        public void onVideoCapturerStarted(boolean success) {

        }

        @Override
        public void onVideoCapturerStopped() {

        }

        @Override
        public void onSubscribeVideoResult(long account, int videoType, int result) {

        }

        @Override
        public void onPublishVideoResult(int status) {

        }

        @Override
        public void onRemoteUnpublishVideo(long account) {

        }

        @Override
        public void onRemotePublishVideo(long account, int[] types) {

        }

        @Override
        public void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy) {

        }

        @Override
        public void onUnsubscribeAudioResult(int status) {

        }

        @Override
        public void onUnpublishVideoResult(int status) {

        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame audioFrame) {
            return true;
        }

        @Override
        public boolean onVideoFrameFilter(com.netease.nrtc.sdk.video.VideoFrame videoFrame, com.netease.nrtc.sdk.video.VideoFrame[] videoFrame1, VideoFilterParameter videoFilterParameter) {
            return false;
        }
    };

    /**
     * Any earlier engine is destroyed first, so at most one exists. An exception during creation
     * returns false; otherwise the result is whatever joining the channel returns.
     */
    private boolean createRtcEngine() {
        destroyRtcEngine();
        try {
            // 创建rtc engine实例
            rtcEngine = IRtcEngine.create(NimClient.getContext(), NimClient.getAppKey(), StorageUtil.getDirectory(StorageType.TYPE_LOG), false, 1, null, rtcEventHandler);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        // 加入频道
        return joinRtcChannel();
    }

    /**
     * Builds the config from the session tag and the AUDIO tunnel's server config, then sets the
     * channel, encrypt token and user id from the session. It fails without a session or without
     * AUDIO tunnel info.
     */
    private boolean joinRtcChannel() {
        if (sessionInfo == null) {
            return false;
        }
        TunnelInfo param = sessionInfo.getTunnelInfo(RTSTunnelType.AUDIO);
        if (param == null) {
            return false;
        }
        RtcConfigBuilder configBuilder = new RtcConfigBuilder();
        configBuilder.setSessionTag(sessionInfo.getSessionTag());
        configBuilder.setTunnelConfig(param.getConfig());
        rtcConfig = configBuilder.build();
        // Derived the same way as the data engine's token, so channel 12345 again gives the bytes
        // of "12345".
        rtcConfig.encryptToken = Long.toString(sessionInfo.getChannelId()).getBytes();
        rtcConfig.channel = sessionInfo.getChannelId();
        rtcConfig.encrypt_type = 0;
        rtcConfig.userType = 2;
        rtcConfig.peerUserType = 2;
        rtcConfig.userId = sessionInfo.getAckTime();

        RtcParameters parameters = new RtcParameters();
        // Every audio join uses multi mode off, role 0 and proximity off. Joined sessions never
        // get here, since they carry only DATA.
        parameters.setBoolean("key_session_multi_mode", false);
        parameters.setInteger("key_session_multi_mode_user_role", 0);
        parameters.setBoolean("key_audio_call_proximity", false);

        if (options != null) {
            // Server recording is requested only when the caller asked for it and the tunnel
            // config allows it. For example, options asking while the config disallows sends
            // false; with null options the key is not set at all.
            boolean recordAudioTun = options.isRecordAudioTun() && configBuilder.isServerRecordEnabled();
            parameters.setBoolean("key_server_audio_record", recordAudioTun);
        }

        if (networkProxy != null) {
            RtcNetworkProxy proxyConfig = new RtcNetworkProxy();

            proxyConfig.scheme = networkProxy.scheme;
            proxyConfig.userName = networkProxy.userName;
            proxyConfig.userPassword = networkProxy.userPassword;
            proxyConfig.host = networkProxy.host;
            proxyConfig.port = networkProxy.port;

            rtcConfig.networkProxy = proxyConfig;
        }

        boolean ret = false;

        try {
            rtcEngine.setParameters(parameters);

            // A return of 0 from joinChannel counts as success. An IllegalArgumentException gives
            // false, while other exceptions propagate to the catch in startAllChannels.
            ret = rtcEngine.joinChannel(rtcConfig, 0) == 0;
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        NimLogger.info(logTag, "startRtcEngine " + ret);
        return ret;
    }

    /**
     * Leaves the channel before disposing, then sets the field to null so a second call does
     * nothing.
     */
    private void destroyRtcEngine() {
        if (rtcEngine != null) {
            rtcEngine.leaveChannel();
            rtcEngine.dispose();
            rtcEngine = null;
            NimLogger.info(logTag, "closeRTC completed");
        }
    }

    /**
     * Before the call is established only the latest choice is kept, in pendingMute. After that it
     * goes to the engine and is ignored when there is no engine or no session.
     */
    void muteLocalAudio(boolean mute) {
        if (!rtcEstablished) {
            pendingMute = (byte) (mute ? 1 : 0);
            return;
        }
        if (rtcEngine == null || sessionInfo == null) {
            return;
        }
        rtcEngine.muteLocalAudioStream(mute);
    }

    /**
     * Reads from the engine, so a mute still pending is not reflected here; with no engine or no
     * session it reports false.
     */
    public boolean isLocalAudioMuted() {
        if (rtcEngine == null || sessionInfo == null) {
            return false;
        }
        return rtcEngine.localAudioStreamMuted();
    }

    /**
     * Like isLocalAudioMuted, a pending speaker choice is not reflected until the call is
     * established.
     */
    public boolean isSpeakerOn() {
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.isSpeakerphoneOn();
    }

    /**
     * Same rule as muteLocalAudio: before establishment the latest value waits in
     * pendingSpeakerOn.
     */
    void setSpeakerOn(boolean enable) {
        NimLogger.info(logTag, "set speaker ->" + enable);
        if (!rtcEstablished) {
            NimLogger.info(logTag, "save speaker status");
            pendingSpeakerOn = (byte) (enable ? 1 : 0);
            return;
        }
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.setSpeakerphoneOn(enable);
    }

    /*
     * Rts Session Observer
     */
    void registerChannelStateObserver(RTSChannelStateObserver observer, boolean register) {
        // A null observer is ignored. Adding the same observer twice makes it be notified twice,
        // and a removal takes out one occurrence.
        if (observer == null) {
            return;
        }
        NimLogger.info(logTag, "register rts channel observer :" + register);
        if (register) {
            channelStateObservers.add(observer);
        } else {
            channelStateObservers.remove(observer);
        }
    }

    /**
     * These per-event registrations go through updateObserverList, which ignores null and allows
     * duplicates.
     */
    void registerCalleeAckObserver(Observer<RTSCalleeAckEvent> observer, boolean register) {
        NimLogger.info(logTag, "register callee ack notification observer :" + register);
        updateObserverList(calleeAckObservers, observer, register);
    }

    void registerOnlineAckObserver(Observer<RTSOnlineAckEvent> observer, boolean register) {
        NimLogger.info(logTag, "register online ack notification observer :" + register);
        updateObserverList(onlineAckObservers, observer, register);
    }

    void registerHangUpObserver(Observer<RTSCommonEvent> observer, boolean register) {
        NimLogger.info(logTag, "register hangup notification observer :" + register);
        updateObserverList(hangUpObservers, observer, register);
    }

    void registerControlObserver(Observer<RTSControlEvent> observer, boolean register) {
        NimLogger.info(logTag, "register control observer :" + register);
        updateObserverList(controlObservers, observer, register);

    }

    void registerTimeoutObserver(Observer<RTSTimeOutEvent> observer, boolean register) {
        NimLogger.info(logTag, "register timeout observer :" + register);
        updateObserverList(timeoutObservers, observer, register);
    }

    void registerTunDataObserver(Observer<RTSTunData> observer, boolean register) {
        NimLogger.info(logTag, "register receive data observer :" + register);
        updateObserverList(tunDataObservers, observer, register);
    }

    /**
     * Timers
     */
    private Runnable outgoingTimeoutTask = new Runnable() {
        // Runs when the callee has not answered in time. hangUp gets a null callback, so its
        // request result is not reported, and it closes the session before the timeout is
        // broadcast.
        @Override
        public void run() {
            hangUp(null);
            notifyObservers(timeoutObservers, RTSTimeOutEvent.OUTGOING_TIMEOUT);
            NimLogger.info(logTag, "outgoing timeout");
        }
    };

    /**
     * handleCalleeAck and closeSession both cancel this task.
     */
    private void startOutgoingTimer() {
        mainHandler.postDelayed(outgoingTimeoutTask, callTimeoutMs);
    }

    /**
     * The task removes itself before sending, so at most one copy stays queued.
     */
    private Runnable keepCallingTask = new Runnable() {
        @Override
        public void run() {
            mainHandler.removeCallbacks(keepCallingTask);
            sendKeepCalling();
        }
    };

    /**
     * Keep-calling starts only when the session lists invitees.
     */
    private void startKeepCallingTimer() {
        if (sessionInfo.getInviteeAccounts() != null && sessionInfo.getInviteeAccounts().size() > 0) {
            mainHandler.postDelayed(keepCallingTask, keepCallingIntervalMs);
        }
    }

    /**
     * Example: with invitees [a, b] and a reply of [b], the invitees become [b] and the next send
     * comes 5000 ms later; an empty reply stops the cycle. A failure or exception schedules
     * nothing, which also ends keep-calling.
     */
    private void sendKeepCalling() {
        if (sessionInfo == null || sessionInfo.getInviteeAccounts() == null || sessionInfo.getInviteeAccounts().isEmpty()) {
            return;
        }
        NIMClient.getService(RTSService.class).sendKeepCallingNotifyToIOS(sessionInfo).setCallback(new RequestCallback<AccountList>() {

            @Override
            public void onSuccess(AccountList result) {
                // The session may have ended while the request was in flight; the reply is then
                // ignored.
                if (!checkSession(null, "current chat info is null when send keep calling notify has response")) {
                    return;
                }
                if (result.hasAccounts()) {
                    // The reply's accounts are the invitees still to call; the session tag stays.
                    sessionInfo.setInviteeAccounts(result.getAccounts());
                    mainHandler.postDelayed(keepCallingTask, keepCallingIntervalMs);
                } else {
                    mainHandler.removeCallbacks(keepCallingTask);
                }
            }

            @Override
            public void onFailed(int code) {
            }

            @Override
            public void onException(Throwable exception) {

            }
        });
    }

    private Runnable incomingTimeoutTask = new Runnable() {
        // Closes the session locally and broadcasts INCOMING_TIMEOUT; no reject request is sent to
        // the server.
        @Override
        public void run() {
            closeSession();
            notifyObservers(timeoutObservers, RTSTimeOutEvent.INCOMING_TIMEOUT);
            NimLogger.info(logTag, "incoming timeout");
        }
    };

    private void startIncomingTimer() {
        mainHandler.postDelayed(incomingTimeoutTask, ackTimeoutMs);
    }

    /**
     * Helper
     */

    private void setSessionInfo(SessionInfo info) {
        // Merges the session's user timestamps into accountIdMap rather than replacing it. The map
        // must be non-null and free of null keys and values, because ConcurrentHashMap.putAll
        // rejects them.
        sessionInfo = info;
        putAccountIdMap(info.getUserTimestamps());
    }

    /**
     * Passes a request's outcome to an optional RTSCallback; an empty tag turns off the log line.
     */
    private class ResultCallback implements RequestCallback<Void> {

        private RTSCallback<Void> callback;
        private String tag;

        ResultCallback(RTSCallback<Void> callback, String tag) {
            this.callback = callback;
            this.tag = tag;
        }

        @Override
        public void onSuccess(Void param) {
            notifySuccess(callback, null);
            if (!TextUtils.isEmpty(tag)) {
                NimLogger.info(logTag, tag + " success");
            }
        }

        @Override
        public void onFailed(int code) {
            notifyFailed(callback, code);
            if (!TextUtils.isEmpty(tag)) {
                NimLogger.error(logTag, tag + " failed, code=" + code);
            }
        }

        @Override
        public void onException(Throwable exception) {
            notifyException(callback, exception);
            if (!TextUtils.isEmpty(tag)) {
                NimLogger.info(logTag, tag + " throws exception, e=" + exception.getMessage());
            }
        }
    }

    /**
     * Does nothing when there is no session. Only the fields below are reset; multiUser,
     * channelEstablished and options keep their values.
     */
    private void resetState() {
        if (sessionInfo == null) {
            return;
        }
        accountIdMap.clear();
        sessionInfo = null;
        incoming = false;

        rtcEstablished = false;
        pendingMute = -1;
        pendingSpeakerOn = -1;
    }

    private boolean hasSession() {
        return sessionInfo != null;
    }

    /**
     * With no session, it reports failure code -1 to the callback, if one is given, and logs the
     * tag.
     */
    private <T> boolean checkSession(RTSCallback<T> callback, String tag) {
        boolean has = hasSession();
        if (!has) {
            notifyFailed(callback, -1);
            NimLogger.error(logTag, tag);
        }
        return has;
    }

    boolean isRtcEngineReady() {
        return rtcEngine != null;
    }

    SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /**
     * Returns null for an unknown account, which is why sendTunData checks containsKey before
     * unboxing the result.
     */
    private Long getAccountUid(String account) {
        return accountIdMap.get(account);
    }

    /**
     * A linear scan that unboxes each value for the comparison. If several accounts share a uid,
     * the first one in iteration order wins; an unknown uid gives null.
     */
    private String getAccountByUid(long uid) {
        for (Map.Entry<String, Long> entry : accountIdMap.entrySet()) {
            if (entry.getValue() == uid) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void putAccountIdMap(Map<String, Long> userTimestamps) {
        accountIdMap.putAll(userTimestamps);
    }

    private <T> void notifySuccess(RTSCallback<T> callback, T result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
    }

    /**
     * Callbacks from every joinSession call made during one join. joinCallback sends each outcome
     * to all of them, and joinSession clears the list afterwards.
     */
    private List<RTSCallback<RTSData>> joinCallbacks = new ArrayList<>();
    /**
     * The single callback that joinSession reports to, passing each outcome to every queued
     * callback in the order they were added.
     */
    private RTSCallback<RTSData> joinCallback = new RTSCallback<RTSData>() {
        @Override
        public void onSuccess(RTSData rtsData) {
            for (RTSCallback<RTSData> callback : joinCallbacks) {
                callback.onSuccess(rtsData);
            }
        }

        @Override
        public void onFailed(int i) {
            for (RTSCallback<RTSData> callback : joinCallbacks) {
                callback.onFailed(i);
            }
        }

        @Override
        public void onException(Throwable throwable) {
            for (RTSCallback<RTSData> callback : joinCallbacks) {
                callback.onException(throwable);
            }
        }
    };

    private <T> void notifyFailed(RTSCallback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    private <T> void notifyException(RTSCallback<T> callback, Throwable e) {
        if (callback != null) {
            callback.onException(e);
        }
    }

    /**
     * A null list or observer is ignored; duplicates are allowed, and a removal takes out one
     * occurrence.
     */
    private <T> void updateObserverList(List<Observer<T>> observers, Observer<T> observer, boolean register) {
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
     * Delivers over a snapshot, so observers can register or unregister during delivery without
     * disturbing the loop. A null or empty list does nothing.
     */
    private <T> void notifyObservers(List<Observer<T>> observers, T t) {
        if (observers == null || observers.isEmpty()) {
            return;
        }
        List<Observer<T>> ls = new ArrayList<>(observers.size());
        ls.addAll(observers);
        for (Observer<T> observer : ls) {
            observer.onEvent(t);
        }
    }

}
