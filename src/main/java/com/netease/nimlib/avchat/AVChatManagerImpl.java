/*
 * Runs one-to-one calls and named rooms by pairing signalling requests sent through AVChatService
 * with a local RTC engine. call2, accept2 and joinRoom2 each send a request first; on success they
 * make the returned chat the single current chat and join the engine channel. Local hang-ups,
 * remote notifications, timeouts and failed joins all end up in removeSession, which releases
 * timeouts, maps and remote observers. Engine callbacks name users by numeric uid, which the
 * uid/account maps turn into accounts; events for uids not yet mapped wait as pending uids,
 * pending tasks or pending audio callbacks until a mapping arrives. enableRtc must run before any
 * call, accept or join, and disableRtc ends whatever chat is still current before disposing the
 * engine.
 */
package com.netease.nimlib.avchat;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.Pair;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.common.ChatEncryptUtil;
import com.netease.nimlib.avchat.common.FeatureChecker;
import com.netease.nimlib.avchat.common.RtcConfigBuilder;
import com.netease.nimlib.avchat.protocol.request.call.ChatIdParam;
import com.netease.nimlib.avchat.protocol.response.call.ReloginConfigResponse;
import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.biz.request.ReloginConfigRequest;
import com.netease.nimlib.biz.response.NetResponse;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatNetDetector;
import com.netease.nimlib.sdk.avchat.AVChatRoomServerCallback;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.AVChatStateObserverLite;
import com.netease.nimlib.sdk.avchat.IAVChatPlayAudioCallBack;
import com.netease.nimlib.sdk.avchat.IAVChatRemoteAudioCallBack;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatAudioFrame;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatChannelInfo;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatEngineConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatLiveTaskConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkProxy;
import com.netease.nimlib.sdk.avchat.model.AVChatNetworkStats;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatParameters;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;
import com.netease.nimlib.sdk.avchat.model.AVChatSessionStats;
import com.netease.nimlib.sdk.avchat.model.AVChatVideoFrame;
import com.netease.nimlib.sdk.avchat.video.AVChatVideoCapturer;
import com.netease.nimlib.sdk.util.NIMUtil;
import com.netease.nimlib.storage.dir.LogPathProvider;
import com.netease.nimlib.storage.dir.StorageType;
import com.netease.nrtc.engine.rawapi.IRtcEngine;
import com.netease.nrtc.engine.rawapi.IRtcEventHandler;
import com.netease.nrtc.engine.rawapi.IRtcRoomServerHandler;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.engine.rawapi.RtcNetworkProxy;
import com.netease.nrtc.engine.rawapi.RtcParameters;
import com.netease.nrtc.engine.rawapi.RtcPrivatizationConfig;
import com.netease.nrtc.engine.rawapi.RtcServerAddresses;
import com.netease.nrtc.sdk.audio.AudioFrame;
import com.netease.nrtc.sdk.common.VideoFilterParameter;
import com.netease.nrtc.sdk.common.VideoFrame;
import com.netease.nrtc.sdk.common.statistics.NetStats;
import com.netease.nrtc.sdk.common.statistics.RtcStats;
import com.netease.nrtc.sdk.common.statistics.SessionStats;
import com.netease.nrtc.video.render.IVideoRender;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * At most one chat is current (currentChat) at a time, while chatInfoMap may also hold incoming
 * chats that are still ringing; the current chat is the one the engine channel and the uid/account
 * maps belong to.
 */
public class AVChatManagerImpl extends AVChatManager {

    private static final String TAG = "AVChatManager";

    /**
     * scheduleKeepCalling posts the first keep-calling send after this delay, and each successful
     * response that still lists uids posts the next one after the same delay.
     */
    private static final long INTERVAL_KEEP_CALLING = 2 * 1000; // 2s,向Server发送正在呼叫IOS消息的间隔时间
    /**
     * Used by addTimeoutTask, which call2 runs only after the outgoing chat has joined the engine
     * channel.
     */
    private static final long TIMEOUT_CALLER = 45 * 1000; // 45s，主叫超时时间
    /**
     * Used by scheduleTimeout, which notifyIncomingCall runs the first time a given incoming chat
     * id is seen.
     */
    private static final long TIMEOUT_CALLEE = 45 * 1000; // 45s, 被叫超时时间

    /**
     * Starts false and becomes true only when a timeout observer registers; unregistering cancels
     * the scheduled tasks but leaves this flag true, so later chats still schedule timeouts.
     */
    private boolean timeoutEnabled;
    /**
     * Bound to the main looper of the context given to the constructor; timeouts, keep-calling
     * sends, uid polling, incoming-call delivery, relogin handling and setAsMainArea results all
     * run through it.
     */
    private Handler mainHandler;

    // uids waiting for account mapping
    private Vector<Long> pendingUids = new Vector<>();

    /**
     * Rebuilt from the current chat on every joinChannel; reloginWithConfig later copies new turn,
     * proxy and reproxy values into it.
     */
    private RtcConfig rtcConfig = new RtcConfig();
    /**
     * Holds every chat known by id, both the current one and incoming chats not yet answered; when
     * removeSession leaves it empty, all timeouts are cancelled and the remote observers are
     * unregistered.
     */
    private Map<Long, AVChatDataImpl> chatInfoMap = new ConcurrentHashMap<>();
    /**
     * Each entry is also posted on mainHandler, so removal must cancel the post as well, which
     * removeTimeoutTask and removeAllTimeoutTasks both do.
     */
    private List<TimeoutTask> timeoutTasks = new CopyOnWriteArrayList<>();
    /**
     * Lets notifyIncomingCall tell a repeated notice for the same chat from a new one, so a repeat
     * neither schedules a second callee timeout nor registers the remote observers again.
     */
    private List<Long> incomingChatIds = new ArrayList<>();

    // uid <-> account pair
    private Map<String, Long> uidByAccount = new ConcurrentHashMap<>();
    /**
     * Reverse of uidByAccount; putAccountMapping fills both, clearCurrentChat empties both, and
     * every engine callback that reports a uid looks its account up here.
     */
    private Map<Long, String> accountByUid = new ConcurrentHashMap<>();
    /**
     * Filled only when startAVRecording succeeds and cleared only by disableRtc, so the recording
     * callbacks can still name the account after a chat has ended and the other two maps are
     * empty.
     */
    private LongSparseArray<String> accountByUidSparse = new LongSparseArray<>();

    /**
     * Non-null while a call2 request is outstanding; hangUp2 with chat id 0 aborts and nulls it,
     * and call2's success handler treats a null here as an abandoned call.
     */
    private AbortableFuture<AVChatDataImpl> callFuture;

    /**
     * Claimed by accept2 before it sends an accept and by hangUpChat before it sends a reject, and
     * released only in clearCurrentChat; while it is held, another accept2 returns at the claim
     * without sending anything.
     */
    private final AtomicBoolean acceptInProgress = new AtomicBoolean(false);

    /**
     * Created by enableRtc and disposed by disableRtc; most public methods check it and return
     * false, -1, 0 or nothing when it is null.
     */
    private IRtcEngine rtcEngine;

    /**
     * Taken from elapsedRealtime at the start of call2, accept2 and joinRoom2, and handed to the
     * engine's joinChannel together with the config.
     */
    private long callStartTime;

    /**
     * Allocated on the first onVideoFrameFilter call that has an observer and reused for every
     * later frame, so it holds only the latest frame's fields.
     */
    private AVChatVideoFrame videoFrame;

    /**
     * These four record settings are copied from parameters by applyParameters; joinChannel sends
     * the three booleans to the engine only when the chat's config also allows recording.
     */
    private boolean serverAudioRecord = false;
    private boolean serverVideoRecord = false;
    private boolean serverRecordSpeaker = false;
    private int serverRecordMode = 0;

    /**
     * Read when joinRoom2 sends its request, so a change takes effect at the next room join.
     */
    private boolean sessionLiveMode = false;
    /**
     * Copied into rtcConfig only inside joinChannel, so setting a proxy while already in a channel
     * changes nothing until the next join.
     */
    private AVChatNetworkProxy networkProxy;
    /**
     * Set to the result of the last engine join and set false by every leaveChannel, whatever the
     * engine returned.
     */
    private boolean joinedChannel;
    /**
     * Non-null while a joinRoom2 request is outstanding; leaveRoom2 aborts and nulls it, and the
     * success handler treats a null here as a room the user already left.
     */
    private AbortableFuture<AVChatDataImpl> joinFuture;
    /**
     * Set only by setCurrentChat and cleared only by clearCurrentChat; while it is non-null,
     * getCurrentChatId is not 0 and call2, accept2 and joinRoom2 report busy.
     */
    private AVChatDataImpl currentChat;

    // observers
    private List<Observer<AVChatData>> incomingObservers = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let an observer register or unregister during a dispatch; the order
     * matters here because only the first state observer receives the frame filter callbacks.
     */
    private List<AVChatStateObserverLite> stateObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatOnlineAckEvent>> onlineAckObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatCommonEvent>> hangUpObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatControlEvent>> controlObservers = new CopyOnWriteArrayList<>();
    private List<Observer<AVChatCalleeAckEvent>> calleeAckObservers = new CopyOnWriteArrayList<>();
    private List<Observer<Long>> timeoutObservers = new CopyOnWriteArrayList<>();

    /**
     * Maps a uid to subscribe and publish results that arrived before its account was known;
     * guarded by locking the map itself, run by notifyPendingTasks, and dropped by onUserJoined,
     * joinChannel and clearCurrentChat.
     */
    private final HashMap<Long, ArrayList<Runnable>> pendingTasks = new HashMap<>();

    /**
     * Maps an account to a remote audio callback registered before the account had a uid; guarded
     * by locking the map, and moved onto the engine by registerPendingAudioCallbacks once a
     * mapping arrives.
     */
    private final Map<String, IAVChatRemoteAudioCallBack> pendingAudioCallbacks = new HashMap<>();

    /**
     * Holder-class idiom: INSTANCE is built when InstanceHolder is first used, so
     * NimClient.getContext() must already return a context at that moment.
     */
    public static class InstanceHolder {
        public final static AVChatManagerImpl INSTANCE = new AVChatManagerImpl(NimClient.getContext());
    }

    /**
     * The context is used only to reach its main looper for mainHandler; timeouts stay off until a
     * timeout observer registers.
     */
    private AVChatManagerImpl(Context context) {
        this.timeoutEnabled = false;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Adds or removes all six remote observers together; callers pass true when a call or room is
     * joined or an incoming call first arrives, and false when no chat remains or the account is
     * kicked out.
     */
    private void registerRemoteObservers(boolean register) {
        NimLogger.info(TAG, "register remote observer " + register);
        NIMClient.getService(AVChatObserver.class).observeCalleeAckNotification(calleeAckObserver, register);
        NIMClient.getService(AVChatObserver.class).observeHangUpNotification(hangUpObserver, register);
        NIMClient.getService(AVChatObserver.class).observeControlNotification(controlObserver, register);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, register);
        NIMClient.getService(AVChatObserver.class).observeUserAccountUidMappingNotification(mappingObserver, register);
        NIMClient.getService(AVChatObserver.class).observeOnlineAckNotification(onlineAckObserver, register);
    }

    @Override
    public void call2(final String account, final AVChatType chatType, final AVChatNotifyOption param,
                      final AVChatCallback<AVChatData> callback) {
        // forceKeepCalling only adds a statistics record here; the keep-calling loop itself starts
        // from scheduleKeepCalling after a successful join.
        if (param != null && param.forceKeepCalling) {
            recordFeatureStatistics("feature_statistics_keep_calling", null);
        }

        NimLogger.info(TAG, "call2 " + currentThreadInfo());

        // The start time is stored before any check, so a call refused below still replaces the
        // time kept from an earlier attempt.
        callStartTime = SystemClock.elapsedRealtime();

        // The feature check comes before the busy and engine checks, so an unsupported build
        // always reports -10 whatever else is going on.
        if (!FeatureChecker.isSupported(16)) {
            notifyCallbackFailed(callback, -10);
            return;
        }

        // Busy means a current chat, an outstanding call2 or an outstanding joinRoom2; all three
        // share code 9, which accept2 and the success handlers also use for busy.
        if (getCurrentChatId() != 0 || callFuture != null || joinFuture != null) { // 当前呼叫或者会议中
            notifyCallbackFailed(callback, 9);

            NimLogger.info(TAG, "call2 busy");
            return;
        }

        // A missing engine is reported as an exception rather than a code, and nothing is sent to
        // the server, so no remote chat is created.
        if (rtcEngine == null) {
            NimLogger.error(TAG, "call2 error, rtc engine is null");
            notifyCallbackException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            return;
        }

        // The TURN detection results go with the request as JSON, and the returned future is kept
        // so hangUp2(0) can abort it.
        callFuture = NIMClient.getService(AVChatService.class).call(
            account, chatType, param, LbsTurnDetector.getInstance().getTurnResultsJson());
        callFuture.setCallback(new RequestCallback<AVChatDataImpl>() {
            @Override
            public void onSuccess(AVChatDataImpl chatInfo) {
                NimLogger.info(TAG, "call2 onSuccess");
                // hangUp2(0) nulls callFuture when it aborts, so a success that still comes back
                // is ignored here and no chat is set up.
                if (callFuture == null) {
                    // 用户已经执行 hangUp 操作
                    NimLogger.info(TAG, "User has hangup");
                    return;
                } else {
                    callFuture = null;
                }

                // When the service returns no chat, callFuture is already cleared, so a new call
                // is no longer blocked.
                if (chatInfo == null) {
                    NimLogger.info(TAG, "call2 onSuccess，but info is null");
                    return;
                }

                // setCurrentChat stores the chat in chatInfoMap even when it fails; it fails when
                // another chat became current while this request was outstanding.
                if (!setCurrentChat(chatInfo)) {
                    notifyCallbackFailed(callback, 9);
                    NimLogger.info(TAG, "call2 failed，busy");
                    return;
                }

                // The type and the callee account are stored on the chat object that the caller's
                // callback then receives.
                chatInfo.setChatType(chatType);
                chatInfo.setAccount(account);
                // On success the order is remote observers, keep-calling loop, caller timeout,
                // then the callback; on failure removeSession drops the chat and leaves the engine
                // channel before -1 is reported.
                if (joinChannel()) {
                    NimLogger.info(TAG, "joinChannel " + true);
                    // 成功加入房间
                    registerRemoteObservers(true);
                    scheduleKeepCalling();
                    // This does nothing unless a timeout observer has registered.
                    addTimeoutTask(chatInfo.getChatId());
                    notifyCallbackSuccess(callback, chatInfo);
                    NimLogger.info(TAG, "call success");
                } else {
                    // 加入房间失败
                    NimLogger.info(TAG, "joinChannel " + false);
                    removeSession(chatInfo.getChatId());
                    notifyCallbackFailed(callback, -1);
                    NimLogger.info(TAG, "call startEngine failed");
                }
            }

            @Override
            public void onFailed(int code) {
                // Clearing callFuture on failure lets the busy check accept the next call.
                callFuture = null;
                notifyCallbackFailed(callback, code);
                NimLogger.info(TAG, "call failed " + code);
            }

            @Override
            public void onException(java.lang.Throwable exception) {
                // The same clearing applies to an exception, so a failed request never leaves the
                // manager busy.
                callFuture = null;
                notifyCallbackException(callback, exception);
                NimLogger.info(TAG, "call ex " + exception.getMessage());
            }
        });
    }

    @Override
    public void accept2(final long chatId, final AVChatCallback<Void> callback) {
        NimLogger.info(TAG, "accept2 " + chatId + currentThreadInfo());
        callStartTime = SystemClock.elapsedRealtime();

        // The chat must already be known, from an incoming-call notice or an earlier
        // setCurrentChat; otherwise -1 is reported.
        final AVChatDataImpl chat = chatInfoMap.get(chatId);
        if (chat == null) {
            notifyCallbackFailed(callback, -1);
            NimLogger.info(TAG, "accept error, chat info is null ");
            return;
        }

        // The callee timeout is cancelled before the remaining checks, so even an accept refused
        // below stops the incoming chat from timing out.
        removeTimeoutTask(chatId);

        // A channel name marks a chat created by joinRoom2; rooms cannot be accepted and report
        // -2.
        if (!TextUtils.isEmpty(chat.getChannelName())) {
            notifyCallbackFailed(callback, -2);
            NimLogger.info(TAG, "accept error, chat is meeting ");
            return;
        }

        // Another chat is already current, so this accept reports busy with 9.
        if (getCurrentChatId() != 0) {
            notifyCallbackFailed(callback, 9);
            NimLogger.info(TAG, "accept2 busy");
            return;
        }

        // The engine check comes before the accept claim, so a missing engine leaves
        // acceptInProgress untouched.
        if (rtcEngine == null) {
            NimLogger.error(TAG, "accept2 error, rtc engine is null");
            notifyCallbackException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            return;
        }

        // Only one accept or reject can be outstanding; the claim is held until clearCurrentChat,
        // which runs when the chat ends or removeSession finds nothing current.
        if (!acceptInProgress.compareAndSet(false, true)) {
            return;
        }

        NIMClient.getService(AVChatService.class).accept(chat, LbsTurnDetector.getInstance().getTurnResultsJson())
            .setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    // If another chat became current while the accept was outstanding, busy 9 is
                    // reported and the accepted chat stays in chatInfoMap.
                    if (!setCurrentChat(chat)) {
                        notifyCallbackFailed(callback, 9);
                        NimLogger.error(TAG, "accept2 chat failed!");
                        return;
                    }

                    // A failed engine join removes the session, which also clears the current chat
                    // and releases acceptInProgress before -1 is reported.
                    if (joinChannel()) {
                        NimLogger.info(TAG, "joinChannel " + true);
                        notifyCallbackSuccess(callback, null);
                        NimLogger.info(TAG, "accept success");
                    } else { // 加入房间失败
                        NimLogger.info(TAG, "joinChannel " + false);
                        removeSession(chatId);
                        notifyCallbackFailed(callback, -1);
                        NimLogger.info(TAG, "accept failed");
                    }
                }

                @Override
                public void onFailed(int code) {
                    // With no current chat, removeSession also runs clearCurrentChat, so
                    // acceptInProgress is released and a later accept2 for another chat can
                    // proceed.
                    removeSession(chatId);
                    notifyCallbackFailed(callback, code);
                    NimLogger.info(TAG, "accept failed " + code);
                }

                @Override
                public void onException(Throwable exception) {
                    removeSession(chatId);
                    notifyCallbackException(callback, exception);
                    NimLogger.info(TAG, "accept exception " + exception.getMessage());
                }
            });
    }

    @Override
    public void hangUp2(long chatId, AVChatCallback<Void> callback) {
        NimLogger.info(TAG, "hangUp2 " + chatId + " " + currentThreadInfo());

        // Chat id 0 is what getCurrentChatId returns while call2's request is still outstanding,
        // so hanging up with 0 cancels that request.
        if (chatId == 0) {
            if (callFuture != null) { // 呼叫过程中直接调用 hangup 接口
                NimLogger.info(TAG, "hang up before call has response, now abort call and hang up automatically");
                // The callback is detached and callFuture nulled along with the abort, so call2's
                // success check also ignores any result that still arrives.
                callFuture.setCallback(null);
                callFuture.abort();
                callFuture = null;
                notifyCallbackSuccess(callback, null);
            } else {
                NimLogger.info(TAG, "hang up error, Can not find call with ID " + 0);
                // With no outstanding call, id 0 matches nothing and is reported as an exception.
                notifyCallbackException(callback, new RuntimeException("Can not find call with ID 0"));
            }
            return;
        }

        hangUpChat(chatId, callback);
    }

    private void hangUpChat(long chatId, AVChatCallback<Void> callback) {
        // An unknown chat id counts as already hung up and reports success without contacting the
        // server.
        AVChatDataImpl chat = chatInfoMap.get(chatId);
        if (chat == null) {
            notifyCallbackSuccess(callback, null);
            NimLogger.info(TAG, "hangUp2 error, chat info is null ");
            return;
        }

        // Rooms are refused here; they end through leaveRoom2, which disableRtc also uses for a
        // current room.
        if (!TextUtils.isEmpty(chat.getChannelName())) {
            notifyCallbackException(callback, new RuntimeException("hangUp2 error, chat is meeting "));
            NimLogger.info(TAG, "hangUp2 error, chat is meeting ");
            return;
        }

        // A chat whose isMute is true, and that no accept or reject has claimed yet, is rejected
        // rather than hung up; the claim then makes a later accept2 return without sending.
        if (chat.isMute() && acceptInProgress.compareAndSet(false, true)) {
            NIMClient.getService(AVChatService.class)
                .reject(chat, LbsTurnDetector.getInstance().getTurnResultsJson())
                .setCallback(new LabeledCallback(callback, "reject"));
        } else {
            NIMClient.getService(AVChatService.class).hangUp(chatId).setCallback(new LabeledCallback(callback, "hang up"));
        }

        // The session is removed right away, before the server answers, so local state and the
        // engine channel are released even if the request fails.
        removeSession(chatId);
    }

    @Override
    public void sendControlCommand(final long chatId, final byte command, AVChatCallback<Void> callback) {
        NimLogger.info(TAG, "sendControlCommand " + chatId + "#" + command + currentThreadInfo());
        // Chat id 0 means no chat, so the command is refused with -1 before anything is sent.
        if (chatId == 0) {
            notifyCallbackFailed(callback, -1);
            NimLogger.info(TAG, "sendControlCommand request failed, chatId error");
            return;
        }
        // A statistics record is added for every command sent.
        recordFeatureStatistics("feature_statistics_call_control", null);
        NIMClient.getService(AVChatService.class).sendControlCommand(chatId, command)
            .setCallback(new RequestCallback<Void>() {
                @Override
                public void onSuccess(Void param) {
                    notifyCallbackSuccess(callback, null);
                    NimLogger.info(TAG, "sendControlCommand request success");
                }

                @Override
                public void onFailed(int code) {
                    notifyCallbackFailed(callback, code);
                    NimLogger.info(TAG, "sendControlCommand request failed, code=" + code);
                }

                @Override
                public void onException(java.lang.Throwable exception) {
                    notifyCallbackException(callback, exception);
                    NimLogger.info(TAG, "sendControlCommand request throws exception, e=" + exception.getMessage());
                }
            });
        // Command 9 is the value the control observer handles as busy; sending it ends the local
        // session right after the request goes out, without waiting for the answer.
        if (command == 9) {
            removeSession(chatId);
        }
    }

    @Override
    public void createRoom(String channelName, String extra, AVChatCallback<AVChatChannelInfo> callback) {
        // Same as the full overload with no live task configs.
        createRoom(channelName, extra, null, callback);
    }

    @Override
    public void createRoom(String channelName, String extra, List<AVChatLiveTaskConfig> liveConfigs,
                           final AVChatCallback<AVChatChannelInfo> callback) {
        NimLogger.info(TAG, "createRoom " + channelName + currentThreadInfo());

        // Only the feature check applies; creating a room neither joins it nor needs the engine or
        // an idle manager.
        if (!FeatureChecker.isSupported(16)) {
            notifyCallbackFailed(callback, -10);
            return;
        }

        // The boolean passed as true and the optional live configs go into the request; the
        // created channel info is handed to the callback unchanged.
        NIMClient.getService(AVChatService.class).createChannelByName(channelName, true, extra, liveConfigs)
            .setCallback(new RequestCallback<AVChatChannelInfoImpl>() {
                @Override
                public void onSuccess(AVChatChannelInfoImpl param) {
                    notifyCallbackSuccess(callback, param);
                }

                @Override
                public void onFailed(int code) {
                    notifyCallbackFailed(callback, code);
                }

                @Override
                public void onException(java.lang.Throwable exception) {
                    notifyCallbackException(callback, exception);
                }
            });
    }

    @Override
    public void joinRoom2(final String channelName, final AVChatType chatType, final AVChatCallback<AVChatData> callback) {
        NimLogger.info(TAG, "joinRoom2 " + channelName + currentThreadInfo());

        // As in call2, the start time is replaced before the checks.
        callStartTime = SystemClock.elapsedRealtime();

        if (!FeatureChecker.isSupported(16)) {
            notifyCallbackFailed(callback, -10);
            return;
        }

        // Same busy rule as call2: a current chat, an outstanding call or an outstanding join all
        // report 9.
        if (getCurrentChatId() != 0 || callFuture != null || joinFuture != null) { // 当前是否又会话
            notifyCallbackFailed(callback, 9);
            NimLogger.info(TAG, "joinRoom2 busy");
            return;
        }

        if (rtcEngine == null) {
            NimLogger.error(TAG, "joinRoom2 error, rtc engine is null");
            notifyCallbackException(callback, new RuntimeException("rtc engine is null, please call enableRtc()"));
            return;
        }

        // sessionLiveMode is read now, so setting KEY_SESSION_LIVE_MODE after this point affects
        // only the next join.
        joinFuture = NIMClient.getService(AVChatService.class).joinChannelByName(
            channelName, sessionLiveMode, LbsTurnDetector.getInstance().getTurnResultsJson());

        joinFuture.setCallback(new RequestCallback<AVChatDataImpl>() {
            @Override
            public void onSuccess(AVChatDataImpl chatInfo) {
                NimLogger.info(TAG, "joinRoom2 onSuccess");
                // leaveRoom2 nulls joinFuture when it aborts, so a success that still arrives is
                // ignored.
                if (joinFuture == null) {
                    // 用户已经执行 leaveChannel 操作
                    NimLogger.info(TAG, "User has leave room");
                    return;
                } else {
                    joinFuture = null;
                }

                if (!setCurrentChat(chatInfo)) {
                    notifyCallbackFailed(callback, 9);
                    NimLogger.info(TAG, "joinRoom2 failed");
                    return;
                }

                // The channel name stored here is what marks this chat as a room: accept2 and
                // hangUpChat refuse it, leaveRoom2 matches on it, and disableRtc leaves through
                // leaveRoom2 because of it.
                chatInfo.setChatType(chatType);
                chatInfo.setChannelName(channelName);
                // Unlike call2, a room join schedules no keep-calling loop and no timeout.
                if (joinChannel()) { //成功加入房间
                    registerRemoteObservers(true);
                    notifyCallbackSuccess(callback, chatInfo);
                    NimLogger.info(TAG, "joinRoom2 success");
                } else { //加入房间失败
                    removeSession(chatInfo.getChatId());
                    notifyCallbackFailed(callback, -1);
                    NimLogger.info(TAG, "joinRoom2 failed");
                }
            }

            @Override
            public void onFailed(int code) {
                joinFuture = null;
                notifyCallbackFailed(callback, code);
                NimLogger.info(TAG, "joinRoom2 failed " + code);
            }

            @Override
            public void onException(java.lang.Throwable exception) {
                joinFuture = null;
                notifyCallbackException(callback, exception);
                NimLogger.error(TAG, "joinRoom2 failed " + exception.getMessage());
            }
        });
    }

    /**
     * Order: preview, video, channel, then engine; disableRtc runs last because it disposes the
     * engine the earlier steps use. Any exception is logged so forceInterrupt still completes.
     */
    private void leaveAndDestroyRtc() {
        NimLogger.info(TAG, "leaveAndDestroyRtc");
        try {
            stopVideoPreview();
            disableVideo();
            leaveChannel();
            disableRtc();
        } catch (Exception e) {
            NimLogger.warn(TAG, "leaveAndDestroyRtc ex: " + e.getMessage());
        }
    }

    /**
     * Adapts a RequestCallback<Void> to an AVChatCallback<Void> and logs each outcome with the
     * label; a null callback is allowed, which the mute methods use, and an empty label turns
     * logging off.
     */
    private class LabeledCallback implements RequestCallback<Void> {
        private AVChatCallback<Void> callback;
        private String label;

        LabeledCallback(AVChatCallback<Void> callback, String label) {
            this.callback = callback;
            this.label = label;
        }

        @Override
        public void onSuccess(Void param) {
            notifyCallbackSuccess(callback, null);
            if (!TextUtils.isEmpty(label)) {
                NimLogger.info(TAG, label + " success");
            }
        }

        @Override
        public void onFailed(int code) {
            notifyCallbackFailed(callback, code);
            if (!TextUtils.isEmpty(label)) {
                NimLogger.error(TAG, label + " failed, code=" + code);
            }
        }

        @Override
        public void onException(java.lang.Throwable exception) {
            notifyCallbackException(callback, exception);
            if (!TextUtils.isEmpty(label)) {
                NimLogger.info(TAG, label + " throws exception, e=" + exception.getMessage());
            }
        }
    }

    @Override
    public void leaveRoom2(String channelId, AVChatCallback<Void> callback) {
        NimLogger.info(TAG, "leaveRoom2 " + channelId + currentThreadInfo());

        // An empty name cannot match a room, so it is reported as an exception before any pending
        // join is touched.
        if (TextUtils.isEmpty(channelId)) {
            notifyCallbackException(callback, new RuntimeException("leave room exception, room name is null"));
            return;
        }

        // A pending room join is always aborted, even when the name does not match it, and
        // joinFuture is nulled so its success handler ignores a late result.
        if (joinFuture != null) {
            joinFuture.abort();
            joinFuture.setCallback(null);
            joinFuture = null;
        }

        // Only the current room with this exact name is left; if only a pending join existed, the
        // join is aborted above and the callback still gets the not-exist exception.
        if (currentChat != null && channelId.equals(currentChat.getChannelName())) {
            removeSession(currentChat.getChatId());
            notifyCallbackSuccess(callback, null);
        } else {
            NimLogger.info(TAG, "leaveRoom " + channelId + "exception:room " + channelId + " not exist.");
            notifyCallbackException(callback, new RuntimeException("room " + channelId + " not exist."));
        }
    }

    @Override
    public void setParameters(AVChatParameters parameters) throws IllegalArgumentException {
        NimLogger.info(TAG, "set parameters " + currentThreadInfo());
        // Throws NullPointerException with this message when enableRtc has not run.
        requireNonNull(rtcEngine, "rtc engine is null");
        // Local record and live-mode flags are updated before the engine gets the raw parameters;
        // those flags are used at the next call, accept or join.
        applyParameters(parameters);
        if (rtcEngine != null) {
            rtcEngine.setParameters(parameters.getRawParameters());
        }
    }

    /**
     * No engine check, so recordFeatureStatistics may call this before enableRtc; then only the
     * local flags from applyParameters are updated.
     */
    private <T> void setParameterInternal(AVChatParameters.Key<T> key, T value) throws IllegalArgumentException {
        AVChatParameters params = new AVChatParameters();
        params.set(key, value);
        applyParameters(params);
        if (rtcEngine != null) {
            rtcEngine.setParameters(params.getRawParameters());
        }
    }

    /**
     * Only five keys are copied into fields, and a key missing from the parameters leaves its
     * field as it was; for example, setting only KEY_SERVER_RECORD_MODE to 2 changes
     * serverRecordMode and no boolean.
     */
    private void applyParameters(AVChatParameters parameters) {
        RtcParameters rawParameters = parameters.getRawParameters();
        if (rawParameters.containsKey("key_server_audio_record")) {
            serverAudioRecord = parameters.getBoolean(AVChatParameters.KEY_SERVER_AUDIO_RECORD);
        }
        if (rawParameters.containsKey("key_server_video_record")) {
            serverVideoRecord = parameters.getBoolean(AVChatParameters.KEY_SERVER_VIDEO_RECORD);
        }
        if (rawParameters.containsKey("key_server_record_speaker")) {
            serverRecordSpeaker = parameters.getBoolean(AVChatParameters.KEY_SERVER_RECORD_SPEAKER);
        }
        if (rawParameters.containsKey("key_server_record_mode")) {
            serverRecordMode = parameters.getInteger(AVChatParameters.KEY_SERVER_RECORD_MODE);
        }
        if (rawParameters.containsKey("key_session_live_mode")) {
            sessionLiveMode = parameters.getBoolean(AVChatParameters.KEY_SESSION_LIVE_MODE);
        }
    }

    @Override
    public <T> void setParameter(AVChatParameters.Key<T> key, T value) throws IllegalArgumentException {
        NimLogger.info(TAG, "set parameters " + currentThreadInfo());
        requireNonNull(rtcEngine, "rtc engine is null");
        setParameterInternal(key, value);
    }

    @Override
    public AVChatParameters getParameters(AVChatParameters request) {
        NimLogger.info(TAG, "get parameters " + currentThreadInfo());
        // The getters also throw when no engine exists, rather than returning null.
        requireNonNull(rtcEngine, "rtc engine is null");

        if (rtcEngine != null) {
            AVChatParameters parameters = new AVChatParameters();
            // A null request is passed through as null raw parameters.
            RtcParameters rtcParameters = rtcEngine.getParameters(
                request != null ? request.getRawParameters() : null);
            parameters.setRawParameters(rtcParameters);
            return parameters;
        }

        return null;
    }

    @Override
    public <T> T getParameter(AVChatParameters.Key<T> key) {
        // The request names a single key; null comes back when the engine's reply does not contain
        // that key.
        AVChatParameters request = new AVChatParameters();
        request.setRequestKey(key);
        AVChatParameters params = getParameters(request);
        if (params != null && params.containsKey(key)) {
            return params.get(key);
        }
        return null;
    }

    @Override
    public void setNetworkProxy(AVChatNetworkProxy networkProxy) {
        // Only stored here; joinChannel copies it into the engine config at the next join.
        this.networkProxy = networkProxy;
    }

    @Override
    public AVChatNetworkProxy getNetworkProxy() {
        return this.networkProxy;
    }

    @Override
    public boolean setExternalAudioSource(boolean enable) {
        NimLogger.info(TAG, "set external audio source " + currentThreadInfo());
        // Engine methods return 0 on success, which this and the similar boolean wrappers below
        // turn into true; with no engine they return false.
        return rtcEngine != null && rtcEngine.setExternalAudioSource(enable) == 0;
    }

    @Override
    public int pushExternalAudioData(byte[] data, int sampleRate, int channelCount, int sampleSize, int offset, boolean doubleRate)
        throws NullPointerException, IllegalArgumentException {
        // With no engine, -1 is returned; otherwise the engine's own result is passed back.
        if (rtcEngine != null) {
            return rtcEngine.pushExternalAudioData(data, sampleRate, channelCount, sampleSize, offset, doubleRate);
        }
        return -1;
    }

    @Override
    public boolean setExternalAudioMixingStream(boolean enable, boolean dualMono, boolean dualSend) {
        NimLogger.info(TAG, "set external audio mixing stream " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.setExternalAudioMixingStream(enable, dualMono, dualSend) == 0;
    }

    @Override
    public int pushExternalAudioMixingStream(byte[] data, int sampleRate, int channelCount, int sampleSize) {
        if (rtcEngine != null) {
            return rtcEngine.pushExternalAudioMixingStream(data, sampleRate, channelCount, sampleSize);
        }
        return -1;
    }

    @Override
    public boolean startAVRecording(String account) {
        NimLogger.info(TAG, "start av record" + currentThreadInfo());
        // The account must be in the current chat's mapping; an unmapped account fails before the
        // engine is called.
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "startAVRecording # account is null");
            return false;
        }
        boolean started = rtcEngine != null && rtcEngine.startAVRecording(uid) == 0;
        // On success the uid is remembered with its account so onAVRecordingStart and
        // onAVRecordingCompletion can name it even after the chat maps are cleared.
        if (started) {
            accountByUidSparse.put(uid, account);
        }
        return started;
    }

    @Override
    public boolean stopAVRecording(String account) {
        NimLogger.info(TAG, "stop av record " + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "stopAVRecording # account is null");
            return false;
        }
        // The entry added by startAVRecording stays in accountByUidSparse after stopping, so the
        // completion callback can still find the account.
        return rtcEngine != null && rtcEngine.stopAVRecording(uid) == 0;
    }

    @Override
    public boolean startAudioRecording() {
        NimLogger.info(TAG, "start audio record" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.startAudioRecording() == 0;
    }

    @Override
    public boolean startAudioRecording(int type) {
        NimLogger.info(TAG, "start audio record" + currentThreadInfo() + " type: " + type);
        return rtcEngine != null && rtcEngine.startAudioRecording(type) == 0;
    }

    @Override
    public boolean stopAudioRecording() {
        NimLogger.info(TAG, "stop audio record" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.stopAudioRecording() == 0;
    }

    @Override
    public void muteLocalAudio(final boolean mute) {
        NimLogger.info(TAG, "mute local audio" + currentThreadInfo());
        // Both an engine and a current chat are needed, because the peer is told through the
        // chat's id.
        if (rtcEngine == null || currentChat == null) {
            return;
        }

        // The local stream is muted first, then control command 2 (mute) or 1 (unmute) is sent;
        // its result is only logged, since LabeledCallback gets no callback here.
        rtcEngine.muteLocalAudioStream(mute);

        NIMClient.getService(AVChatService.class)
            .sendControlCommand(currentChat.getChatId(), (mute ? (byte) 2 : (byte) 1))
            .setCallback(new LabeledCallback(null, "mute local audio " + (mute ? "on" : "off")));
    }

    @Override
    public void muteLocalVideo(final boolean mute) {
        NimLogger.info(TAG, "mute local video" + currentThreadInfo());
        if (rtcEngine == null || currentChat == null) {
            return;
        }

        // Same pattern as audio, with control command 4 for mute and 3 for unmute.
        rtcEngine.muteLocalVideoStream(mute);

        NIMClient.getService(AVChatService.class)
            .sendControlCommand(currentChat.getChatId(), (mute ? (byte) 4 : (byte) 3))
            .setCallback(new LabeledCallback(null, "mute local video " + (mute ? "on" : "off")));
    }

    @Override
    public boolean enableAudienceRole(boolean enable) {
        NimLogger.info(TAG, "enable audience role " + enable + currentThreadInfo());
        // Role 1 is used for audience and 0 otherwise; isAudienceRole checks for the same 1.
        return rtcEngine != null && rtcEngine.setRole(enable ? 1 : 0) == 0;
    }

    @Override
    public boolean isAudienceRole() {
        NimLogger.info(TAG, "is audience role" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.getRole() == 1;
    }

    @Override
    public boolean isLocalAudioMuted() {
        NimLogger.info(TAG, "is local audio muted" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.localAudioStreamMuted();
    }

    @Override
    public boolean isLocalVideoMuted() {
        NimLogger.info(TAG, "is local video muted" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.localVideoStreamMuted();
    }

    @Override
    public void setSpeaker(boolean enable) {
        NimLogger.info(TAG, "set speaker " + enable + currentThreadInfo());
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.setSpeakerphoneOn(enable);
    }

    @Override
    public boolean speakerEnabled() {
        NimLogger.info(TAG, "speaker enabled" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.isSpeakerphoneOn();
    }

    @Override
    public void setMicrophoneMute(boolean mute) {
        NimLogger.info(TAG, "set microphone mute " + mute + currentThreadInfo());
        if (rtcEngine == null) {
            return;
        }
        rtcEngine.setMicrophoneMute(mute);
    }

    @Override
    public boolean isMicrophoneMute() {
        NimLogger.info(TAG, "is microphone mute" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.isMicrophoneMute();
    }

    @Override
    public void muteRemoteAudio(String account, boolean mute) {
        NimLogger.info(TAG, "mute remote audio " + mute + currentThreadInfo());
        // Remote users are addressed by uid, so an account not yet mapped in the current chat is
        // only logged.
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "muteRemoteAudio # account is null");
            return;
        }
        if (rtcEngine != null) {
            rtcEngine.muteRemoteAudioStream(uid, mute);
        }
    }

    @Override
    public void muteAllRemoteAudio(boolean mute) {
        NimLogger.info(TAG, "mute all remote audio " + mute + currentThreadInfo());
        if (rtcEngine != null) {
            // Uid -1 addresses every remote audio stream at once; isAllRemoteAudioMuted queries
            // the same value.
            rtcEngine.muteRemoteAudioStream(-1L, mute);
        }
    }

    @Override
    public void selectAudioDevice(int device) {
        NimLogger.info(TAG, "selectAudioDevice " + device + currentThreadInfo());
        if (rtcEngine != null) {
            rtcEngine.selectAudioDevice(device);
        }
    }

    @Override
    public void muteRemoteVideo(String account, boolean mute) {
        NimLogger.info(TAG, "mute remote video " + mute + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "muteRemoteVideo # account is null");
            return;
        }
        if (rtcEngine != null) {
            rtcEngine.muteRemoteVideoStream(uid, mute);
        }
    }

    @Override
    public boolean isRemoteAudioMuted(String account) {
        NimLogger.info(TAG, "is remote audio muted " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "isRemoteAudioMuted # account is null");
            return false;
        }
        return rtcEngine != null && rtcEngine.remoteAudioStreamMuted(uid);
    }

    @Override
    public boolean isAllRemoteAudioMuted() {
        NimLogger.info(TAG, "is all remote audio muted " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.remoteAudioStreamMuted(-1L);
    }

    @Override
    public boolean isRemoteVideoMuted(String account) {
        NimLogger.info(TAG, "is remote video muted " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "isRemoteVideoMuted # account is null");
            return false;
        }
        return rtcEngine != null && rtcEngine.remoteVideoStreamMuted(uid);
    }

    @Override
    public void setAsMainArea(String mainAccount, final AVChatRoomServerCallback callback) {
        NimLogger.info(TAG, "setAsMainArea " + mainAccount + currentThreadInfo());
        // An unmapped account returns before the engine call, so the callback is not invoked.
        Long uid = getUidByAccount(mainAccount);
        if (uid == null) {
            NimLogger.error(TAG, "setAsMainArea # account is null");
            return;
        }
        if (rtcEngine != null) {
            // The engine's result is posted to the main thread before the caller's callback runs.
            rtcEngine.setAsMainArea(uid, new IRtcRoomServerHandler() {
                @Override
                public void onResult(final int code, final String msg) {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onResult(code, msg);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean setupLocalVideoRender(IVideoRender render, boolean mirror, int renderMode) {
        NimLogger.info(TAG, "setup local video render" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.setupLocalVideoRenderer(render, renderMode, mirror) == 0;
    }

    @Override
    public boolean setupRemoteVideoRender(String account, IVideoRender render, boolean mirror, int renderMode) {
        NimLogger.info(TAG, "setup remote video render" + currentThreadInfo());
        // The engine is checked before the account lookup so the two failures log different
        // messages; both return false.
        if (rtcEngine == null) {
            NimLogger.error(TAG, "setupRemoteVideoRender error: engine is null");
            return false;
        }
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "setupRemoteVideoRender error: find account is null");
            return false;
        }

        return rtcEngine != null && rtcEngine.setupRemoteVideoRenderer(render, uid, renderMode, mirror) == 0;
    }

    @Override
    public boolean takeSnapshot(String account) {
        NimLogger.info(TAG, "take snapshot " + currentThreadInfo());
        // The snapshot result comes back later through onTakeSnapshotResult, which again needs the
        // account mapping.
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.error(TAG, "takeSnapshot # account is null");
            return false;
        }
        return rtcEngine != null && rtcEngine.takeSnapshot(uid) == 0;
    }

    @Override
    public boolean startAudioMixing(String filePath, boolean sendEnabled, boolean loopback, int loopbackCycles,
                                    float volumeScaling) {
        NimLogger.info(TAG, "start audio mixing " + currentThreadInfo());
        // Mixing progress and end events come back through onAudioMixingProgressUpdated and
        // onAudioMixingEvent, only to full AVChatStateObserver observers.
        return rtcEngine != null && rtcEngine.startAudioMixing(filePath, sendEnabled, loopback, loopbackCycles,
            volumeScaling) == 0;
    }

    @Override
    public boolean setAudioMixingPlaybackVolume(float playbackVolumeScaling) {
        NimLogger.info(TAG, "setAudioMixingPlaybackVolume： " + playbackVolumeScaling + "  " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.setAudioMixingPlaybackVolume(playbackVolumeScaling) == 0;
    }

    @Override
    public boolean setAudioMixingSendVolume(float sendVolumeScaling) {
        NimLogger.info(TAG, "setAudioMixingSendVolume： " + sendVolumeScaling + "  " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.setAudioMixingSendVolume(sendVolumeScaling) == 0;
    }

    @Override
    public boolean seekAudioMixing(long positionMS) {
        NimLogger.info(TAG, "seekAudioMixing： " + positionMS + "  " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.seekAudioMixing(positionMS) == 0;
    }

    @Override
    public boolean stopAudioMixing() {
        NimLogger.info(TAG, "stop audio mixing" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.stopAudioMixing() == 0;
    }

    @Override
    public boolean resumeAudioMixing() {
        NimLogger.info(TAG, "resume audio mixing" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.resumeAudioMixing() == 0;
    }

    @Override
    public boolean pauseAudioMixing() {
        NimLogger.info(TAG, "pause audio mixing" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.pauseAudioMixing() == 0;
    }

    @Override
    public void preloadAudioEffect(int effectId, String filePath) {
        NimLogger.info(TAG, "preload audio effect" + currentThreadInfo());
        if (rtcEngine != null) {
            rtcEngine.preloadAudioEffect(effectId, filePath);
        }
    }

    @Override
    public boolean playAudioEffect(int effectId, int cycle, boolean isSend, float volume) {
        NimLogger.info(TAG, "play audio effect" + currentThreadInfo());
        // Preload and play results come back through onAudioEffectPreload and
        // onAudioEffectPlayEvent.
        return rtcEngine != null && rtcEngine.playAudioEffect(effectId, cycle, isSend, volume) == 0;
    }

    @Override
    public boolean stopPlayAudioEffect(int effectId) {
        NimLogger.info(TAG, "stop play audio effect" + currentThreadInfo());
        return rtcEngine != null && rtcEngine.stopPlayAudioEffect(effectId) == 0;
    }

    @Override
    public boolean startPlayCapturedAudio() {
        NimLogger.info(TAG, "start play capture audio " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.startPlayCapturedAudio() == 0;
    }

    @Override
    public boolean stopPlayCapturedAudio() {
        NimLogger.info(TAG, "stop play capture audio " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.stopPlayCapturedAudio() == 0;
    }

    @Override
    public boolean setPlayCapturedAudioVolume(float volume) {
        NimLogger.info(TAG, "set play capture audio volume " + currentThreadInfo());
        return rtcEngine != null && rtcEngine.setPlayCapturedAudioVolume(volume) == 0;
    }

    @Override
    public int setAutoPublish(boolean pubVideo, boolean subVideo) {
        NimLogger.info(TAG, "setAutoPublish , pub : " + pubVideo + ", sub : " + subVideo + currentThreadInfo());
        // The int-returning wrappers use -1 for a missing engine; any other value is the engine's
        // own result.
        if (rtcEngine == null) {
            return -1;
        }
        return rtcEngine.setAutoPublish(pubVideo, subVideo);
    }

    @Override
    public boolean isAutoPublishVideo() {
        NimLogger.info(TAG, "isAutoPublishVideo " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.isAutoPublishVideo();
        }
        return false;
    }

    @Override
    public boolean isAutoSubscribeVideo() {
        NimLogger.info(TAG, "isAutoSubscribeVideo " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.isAutoSubscribeVideo();
        }
        return false;
    }

    @Override
    public boolean isAutoSubscribeAudio() {
        NimLogger.info(TAG, "isAutoSubscribeAudio " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.isAutoSubscribeAudio();
        }
        return false;
    }

    @Override
    public int setLocalVideoSimulcastModel(int model) {
        NimLogger.info(TAG, "setLocalVideoSimulcastModel , mode : " + model + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.setLocalVideoSimulcastModel(model);
        }
        return -1;
    }

    @Override
    public int publishVideo() {
        NimLogger.info(TAG, "publishVideo " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.publishVideo();
        }
        return -1;
    }

    @Override
    public int unpublishVideo() {
        NimLogger.info(TAG, "unpublishVideo " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.unpublishVideo();
        }
        return -1;
    }

    @Override
    public int subscribeVideo(String account, int type) {
        NimLogger.info(TAG, "subscribeVideo , account : " + account + " , type :" + type + currentThreadInfo());
        // An unmapped account returns -1 just like a missing engine; the result event, if the
        // engine sends one, may be queued as a pending task until the mapping arrives.
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.info(TAG, "subscribe video , but find account is null , account = " + account);
            return -1;
        }
        if (rtcEngine != null) {
            return rtcEngine.subscribeVideo(uid, type);
        }
        return -1;
    }

    @Override
    public int unsubscribeVideo(String account) {
        NimLogger.info(TAG, "unsubscribeVideo , account : " + account + currentThreadInfo());
        Long uid = getUidByAccount(account);
        if (uid == null) {
            NimLogger.info(TAG, "un subscribe video , but find account is null , account = " + account);
            return -1;
        }
        if (rtcEngine != null) {
            return rtcEngine.unsubscribeVideo(uid);
        }
        return -1;
    }

    @Override
    public int subscribeActiveAudio() {
        NimLogger.info(TAG, "subscribeActiveAudio " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.subscribeActiveAudio();
        }
        return -1;
    }

    @Override
    public int unsubscribeActiveAudio() {
        NimLogger.info(TAG, "unsubscribeActiveAudio " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.unsubscribeActiveAudio();
        }
        return -1;
    }

    @Override
    public int setPublishFallbackOption(int mode) {
        NimLogger.info(TAG, "setPublishFallbackOption " + currentThreadInfo());
        if (rtcEngine != null) {
            return rtcEngine.setPublishFallbackOption(mode);
        }
        return -1;
    }

    @Override
    public boolean registerRemoteAudioCallBack(String account, IAVChatRemoteAudioCallBack callback) {
        NimLogger.info(TAG, "registerRemoteAudioCallBack，account : " + account + ", callback : " +
            callback + " , " + currentThreadInfo());
        // A null or empty account and a missing engine both return false for registering and for
        // unregistering.
        if (rtcEngine == null || TextUtils.isEmpty(account)) {
            return false;
        }
        Long uid = getUidByAccount(account);
        // Four cases: register with a mapped uid goes straight to the engine; register without one
        // is stored and reports true; unregister drops any stored entry, then clears the engine
        // side only if the uid is known. For example, registering for an account not yet mapped
        // returns true, and putAccountMapping hands the callback to the engine once that account
        // arrives.
        if (callback != null) {
            // register
            if (uid != null) {
                return rtcEngine.registerRemoteAudioCallBack(uid, new RemoteAudioCallBackWrapper(callback, account));
            } else {
                synchronized (pendingAudioCallbacks) {
                    // A later registration for the same account replaces the stored callback.
                    pendingAudioCallbacks.put(account, callback);    // register later
                }
                return true;
            }
        } else {
            // unregister
            removePendingAudioCallback(account);
            if (uid != null) { // is connected
                return rtcEngine.registerRemoteAudioCallBack(uid, null);
            } else {
                return true;
            }
        }
    }

    @Override
    public boolean registerPlayAudioCallBack(IAVChatPlayAudioCallBack callback) {
        NimLogger.info(TAG, "registerPlayAudioCallBack , callback : " + callback + " , " + currentThreadInfo());
        if (rtcEngine == null) {
            return false;
        }
        return rtcEngine.registerPlayAudioCallBack(callback);
    }

    @Override
    public int getConnectStatus() {
        // A missing engine reports status 0.
        if (rtcEngine == null) {
            return 0;
        }
        return rtcEngine.getConnectStatus();
    }

    @Override
    public int switchCommunicateMode(int mode) {
        if (rtcEngine == null) {
            return 0;
        }
        return rtcEngine.switchCommunicateMode(mode);
    }

    /**
     * These three helpers allow a null callback, so internal paths such as disableRtc can pass
     * none.
     */
    private <T> void notifyCallbackSuccess(AVChatCallback<T> callback, T data) {
        if (callback != null) {
            callback.onSuccess(data);
        }
    }

    private <T> void notifyCallbackFailed(AVChatCallback<T> callback, int code) {
        if (callback != null) {
            callback.onFailed(code);
        }
    }

    private <T> void notifyCallbackException(AVChatCallback<T> callback, Throwable cause) {
        if (callback != null) {
            callback.onException(cause);
        }
    }

    @Override
    public void observeIncomingCall(Observer<AVChatData> observer, boolean register) {
        NimLogger.info(TAG, "observeIncomingCall->" + observer + "#" + register + currentThreadInfo());
        // Incoming calls are delivered from the main thread by postIncomingCall.
        updateObservers(incomingObservers, observer, register);
    }

    @Override
    public void observeAVChatState(AVChatStateObserverLite observer, boolean register) {
        NimLogger.info(TAG, "observeAVChatState->" + observer + "#" + register + currentThreadInfo());
        // A null observer is ignored; the first observer registered is the one the frame filter
        // callbacks use.
        if (observer == null) {
            return;
        }
        if (register) {
            stateObservers.add(observer);
        } else {
            stateObservers.remove(observer);
        }
    }

    @Override
    public void observeCalleeAckNotification(Observer<AVChatCalleeAckEvent> observer, boolean register) {
        NimLogger.info(TAG, "observeCalleeAckNotification->" + observer + "#" + register + currentThreadInfo());
        updateObservers(calleeAckObservers, observer, register);
    }

    @Override
    public void observeOnlineAckNotification(Observer<AVChatOnlineAckEvent> observer, boolean register) {
        NimLogger.info(TAG, "observeOnlineAckNotification->" + observer + "#" + register + currentThreadInfo());
        updateObservers(onlineAckObservers, observer, register);
    }

    @Override
    public void observeHangUpNotification(Observer<AVChatCommonEvent> observer, boolean register) {
        NimLogger.info(TAG, "observeHangUpNotification->" + observer + "#" + register + currentThreadInfo());
        updateObservers(hangUpObservers, observer, register);
    }

    @Override
    public void observeControlNotification(Observer<AVChatControlEvent> observer, boolean register) {
        NimLogger.info(TAG, "observeControlNotification->" + observer + "#" + register + currentThreadInfo());
        updateObservers(controlObservers, observer, register);
    }

    @Override
    public void rate(int score, String suggestion) {
        if (rtcEngine != null) {
            rtcEngine.rate(score, suggestion);
        }
    }

    @Override
    public void observeTimeoutNotification(Observer<Long> observer, boolean register) {
        NimLogger.info(TAG, "observeTimeoutNotification->" + observer + "#" + register + currentThreadInfo());
        updateObservers(timeoutObservers, observer, register);
        // Registering turns timeouts on only for chats started after this; unregistering cancels
        // every scheduled timeout.
        if (register) {
            this.timeoutEnabled = true;
        } else {
            removeAllTimeoutTasks();
        }
    }

    private <T> void updateObservers(List<Observer<T>> observers, Observer<T> observer, boolean register) {
        // A null list or observer is ignored; adding does not check for duplicates.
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
     * Observers are called in turn on the caller's thread; an exception from one stops the rest.
     */
    private <T> void dispatchEvent(List<Observer<T>> observers, T event) {
        if (observers == null || observers.isEmpty()) {
            return;
        }
        for (Observer<T> observer : observers) {
            observer.onEvent(event);
        }
    }

    private void removeSession(long chatId) {
        NimLogger.info(TAG, "remove session " + chatId);

        // Order: cancel this chat's timeout, drop its info, release the current chat and engine
        // channel if it was current (or nothing is current), and unregister remote observers once
        // no chat is left. For example, if incoming chat B rings while A is current, ending B
        // leaves A current and its channel joined.
        removeTimeoutTask(chatId);
        removeChatInfo(chatId);

        if (currentChat == null || currentChat.getChatId() == chatId) {
            clearCurrentChat();
            leaveChannel();
        }

        // With chatInfoMap empty, leftover timeouts are cancelled too, and remote notifications
        // stop until a new chat registers the observers again.
        if (chatInfoMap.isEmpty()) {
            NimLogger.info(TAG, "pending chat info is empty!");
            removeAllTimeoutTasks();
            registerRemoteObservers(false);
        }
        // The long argument boxes to Long and selects remove(Object), so this removes by value
        // rather than by index.
        incomingChatIds.remove(chatId);
    }

    private void forceInterrupt() {
        // Used when the account will not log in again: clearCurrentChat runs before
        // leaveAndDestroyRtc, so disableRtc then finds no current chat and sends no hang-up or
        // leave to the server.
        NimLogger.error(TAG, "force interrupted!!");
        removeAllTimeoutTasks();
        registerRemoteObservers(false);
        clearCurrentChat();
        leaveAndDestroyRtc();
    }

    /**
     * Entry point for incoming calls from the signalling side; the notice is moved onto the main
     * thread before anything else happens.
     */
    public void postIncomingCall(final AVChatDataImpl chat) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyIncomingCall(chat);
            }
        });
    }

    private void notifyIncomingCall(AVChatDataImpl chat) {
        NimLogger.info(TAG, "notify incoming call " + currentThreadInfo());
        if (chat == null) {
            NimLogger.error(TAG, "chat is null!");
            return;
        }

        // Only the first notice of a chat id sets up remote observers and the callee timeout;
        // every notice, repeats included, replaces the stored chat and notifies observers.
        if (!incomingChatIds.contains(chat.getChatId())) {
            registerRemoteObservers(true);
            scheduleTimeout(chat.getChatId());
            incomingChatIds.add(chat.getChatId());
        }

        chatInfoMap.put(chat.getChatId(), chat);

        dispatchEvent(incomingObservers, chat);

        NimLogger.info(TAG, "received incoming call, chat info = " + chat.toString());
    }

    private AVChatStateObserver asStateObserver(AVChatStateObserverLite lite) {
        // Extended callbacks (recording, mixing, effects, snapshots, publish and subscribe) reach
        // only observers that implement the full AVChatStateObserver.
        return (lite instanceof AVChatStateObserver) ? (AVChatStateObserver) lite : null;
    }

    private boolean joinChannel() {
        NimLogger.info(TAG, "join channel " + currentThreadInfo());

        // Requires an engine and a current chat; callers make the chat current first so the config
        // can be built from it.
        if (rtcEngine == null) {
            NimLogger.error(TAG, "join channel error, rtc engine is null");
            return false;
        }

        if (currentChat == null) {
            NimLogger.error(TAG, "join channel error, chat info is null");
            return false;
        }

        // The config is parsed from the chat's session id and then its custom info, and the fields
        // below are set after build so they always come from the chat itself.
        RtcConfigBuilder builder = new RtcConfigBuilder();
        builder.parse(currentChat.getSessionId());
        builder.parse(currentChat.getCustomInfo());
        rtcConfig = builder.build();

        rtcConfig.userId = currentChat.getPeerUid();
        rtcConfig.channel = currentChat.getChatId();
        rtcConfig.userType = 2;
        rtcConfig.peerUserType = 2;
        // The token is the decimal text of the chat id in the default charset; chat id 1024 gives
        // the four bytes of "1024".
        rtcConfig.encryptToken = String.valueOf(currentChat.getChatId()).getBytes();
        rtcConfig.encrypt_type = 0;
        RtcParameters parameters = new RtcParameters();
        // Multi mode follows the chat's auto-accept flag; onUserLeave relies on the same flag to
        // decide whether one user leaving ends the channel.
        parameters.setBoolean("key_session_multi_mode", currentChat.isAutoAccept());
        // Server recording is requested only when the user asked for it through parameters and the
        // chat config allows it; for example, serverAudioRecord true with recording disabled in
        // the config sends false.
        parameters.setBoolean("key_server_audio_record", serverAudioRecord && builder.isRecordEnabled());
        parameters.setBoolean("key_server_video_record", serverVideoRecord && builder.isRecordEnabled());
        parameters.setBoolean("key_server_record_speaker", serverRecordSpeaker && builder.isRecordEnabled());
        parameters.setInteger("key_server_record_mode", serverRecordMode);

        HashMap streamEncrypt;
        // Stream encryption is applied only when the helper returns a map with exactly two
        // entries; the type entry is read as an Integer and the key entry as a String.
        if ((streamEncrypt = ChatEncryptUtil.getStreamEncryptConfig(NimClient.getContext())) != null && streamEncrypt.size() == 2) {
            parameters.setInteger("key_video_encrypt_type", (Integer) streamEncrypt.get("nrtc_stream_enc_type"));
            parameters.setString("key_video_encrypt_key", (String) streamEncrypt.get("nrtc_stream_enc_key"));
            NimLogger.info(TAG, "inner test encrypt, type=" + streamEncrypt.get("nrtc_stream_enc_type"));
        }

        // A parameter error is logged and the join still goes ahead with whatever the engine
        // accepted.
        try {
            rtcEngine.setParameters(parameters);
        } catch (Exception e) {
            NimLogger.error(TAG, "join channel, set parameters exception: " + e.getMessage());
        }

        // The proxy is copied field by field into the engine's own type; with no proxy set, the
        // config keeps whatever the builder produced.
        if (networkProxy != null) {
            final RtcNetworkProxy proxy = new RtcNetworkProxy();
            proxy.scheme = networkProxy.scheme;
            proxy.userName = networkProxy.userName;
            proxy.userPassword = networkProxy.userPassword;
            proxy.host = networkProxy.host;
            proxy.port = networkProxy.port;
            rtcConfig.networkProxy = proxy;
        }

        boolean result = false;
        // Only IllegalArgumentException from the engine is caught; it leaves result false, which
        // makes the caller remove the session.
        try {
            result = (rtcEngine.joinChannel(rtcConfig, callStartTime) == 0);
            joinedChannel = result;
        } catch (IllegalArgumentException e) {
            NimLogger.error(TAG, "join channel exception: " + e.getMessage());
        }

        if (result) {
            NimLogger.info(TAG, "join  channel success, " + currentChat.toString());
        } else {
            NimLogger.error(TAG, "join channel failed!!");
        }
        // Pending work is discarded after every join attempt; anything still waiting after
        // setCurrentChat's mapping pass is lost here.
        clearPendingTasks();
        clearPendingAudioCallbacks();

        return result;
    }

    private void leaveChannel() {
        NimLogger.info(TAG, "leave channel " + currentThreadInfo());

        if (rtcEngine != null) {
            // joinedChannel is reset whether or not the engine's leave succeeded.
            boolean result = (rtcEngine.leaveChannel() == 0);
            joinedChannel = false;
            NimLogger.info(TAG, "leave channel " + result);
        } else {
            NimLogger.warn(TAG, "leave channel error, rtc engine is null!!");
        }
    }

    @Override
    public boolean enableVideo() {
        NimLogger.info(TAG, "enable video " + currentThreadInfo());
        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null");
            return false;
        }

        // Besides the engine, the current chat's type is switched to VIDEO; disableVideo switches
        // it back to AUDIO.
        rtcEngine.enableVideo();
        if (currentChat != null) {
            currentChat.setChatType(AVChatType.VIDEO);
        }
        return true;
    }

    @Override
    public boolean disableVideo() {
        NimLogger.info(TAG, "disable video " + currentThreadInfo());
        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null");
            return false;
        }

        rtcEngine.disableVideo();
        if (currentChat != null) {
            currentChat.setChatType(AVChatType.AUDIO);
        }
        return true;
    }

    @Override
    public boolean setChannelProfile(int profile) {
        NimLogger.info(TAG, "setChannelProfile " + profile + currentThreadInfo());

        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null");
            return false;
        }
        return rtcEngine.setChannelProfile(profile) == 0;
    }

    @Override
    public boolean setVideoQualityStrategy(int strategy) {
        NimLogger.info(TAG, "setVideoQualityStrategy " + strategy + currentThreadInfo());
        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null!!");
            return false;
        }
        return rtcEngine.setVideoQualityStrategy(strategy) == 0;
    }

    /**
     * Throws with String.valueOf of the message, so a null message gives the text "null".
     */
    private static <T> T requireNonNull(T obj, Object error) {
        if (obj == null) {
            throw new NullPointerException(String.valueOf(error));
        }
        return obj;
    }

    @Override
    public boolean enableRtc() {
        // Each overload only builds an AVChatEngineConfig and delegates to enableRtc(config); the
        // builder's values apply to anything not set.
        AVChatEngineConfig config = new AVChatEngineConfig.Builder().build();
        return enableRtc(config);
    }

    @Override
    public boolean enableRtc(int osType) {
        AVChatEngineConfig config = new AVChatEngineConfig.Builder().osType(osType).build();
        return enableRtc(config);
    }

    @Override
    public boolean enableRtc(AVChatServerAddresses addresses) {
        AVChatEngineConfig config = new AVChatEngineConfig.Builder().serverAddresses(addresses).build();
        return enableRtc(config);
    }

    @Override
    public boolean enableRtc(int osType, boolean highPerformancePhone) {
        AVChatEngineConfig config = new AVChatEngineConfig.Builder()
            .osType(osType).lowEnergy(highPerformancePhone).build();
        return enableRtc(config);
    }

    @Override
    public boolean enableRtc(int osType, boolean highPerformancePhone, AVChatServerAddresses addresses) {
        AVChatEngineConfig config = new AVChatEngineConfig.Builder()
            .osType(osType)
            .lowEnergy(highPerformancePhone)
            .serverAddresses(addresses).build();
        return enableRtc(config);
    }

    @Override
    public boolean enableRtc(AVChatEngineConfig config) {
        NimLogger.info(TAG, "enableRtc " + currentThreadInfo());

        // A second call keeps the existing engine, logs a warning and still returns true; a
        // creation exception or a null context leaves the engine null and returns false.
        if (rtcEngine == null) {
            Context applicationContext = NimClient.getContext();
            if (applicationContext != null) {
                try {
                    // rtcEventHandler is given to the engine here, so every engine event enters
                    // through it.
                    rtcEngine = IRtcEngine.create(applicationContext,
                            NimClient.getAppKey(),
                            getLogPath(), config.isLowEnergy(),
                            config.getOsType(),
                            convertServerAddresses(config.getServerAddresses(), NimClient.getContext()),
                            rtcEventHandler);
                } catch (Exception e) {
                    NimLogger.error(TAG, "rtc engine create throw exception, e=" + e.getMessage());
                }
            } else {
                NimLogger.warn(TAG, "enable rtc error: applicationContext is null!!");
            }
        } else {
            NimLogger.warn(TAG, "rtc engine is already enabled!!!");
        }

        return rtcEngine != null;
    }

    private String getLogPath() {
        return LogPathProvider.getPath(StorageType.TYPE_LOG);
    }

    private RtcServerAddresses convertServerAddresses(AVChatServerAddresses addresses, Context context) {
        // Explicit addresses are copied field by field; with none, the private-deployment lookup
        // may still return addresses or null.
        RtcServerAddresses result = null;
        if (addresses != null) {
            result = new RtcServerAddresses();
            result.compatServer = addresses.compatServer;
            result.functionServer = addresses.functionServer;
            result.netDetectServer = addresses.netDetectServer;
            result.roomServer = addresses.roomServer;
            result.statisticsServer = addresses.statisticsServer;
            result.nosLbsServer = addresses.nosLbsServer;
            result.nosDefaultUploadSever = addresses.nosDefaultUploadSever;
            result.nosTokenServer = addresses.nosTokenServer;
            result.reLoginConfigServer = addresses.reLoginConfigServer;
            result.eventReportServer = addresses.eventReportServer;
        } else {
            result = RtcPrivatizationConfig.getServerAddress(context);
        }
        // Whenever addresses exist, their net detect server is also handed to AVChatNetDetector.
        if (result != null) {
            AVChatNetDetector.setCustomNetDetectServer(result.netDetectServer);
        }
        return result;
    }

    private void clearAccountMapping() {
        // Only the recording map is cleared here; the chat maps were already emptied by
        // clearCurrentChat.
        accountByUidSparse.clear();
    }

    @Override
    public boolean disableRtc() {
        NimLogger.info(TAG, "disable rtc " + currentThreadInfo());

        // If a chat is still current, it is hung up with no callback before the engine is
        // disposed. The remote side is told, and the session state is dropped first.
        // A room is left as leaveRoom2 leaves it: hangUpChat refuses rooms, so a room stayed
        // current (every later call or join busy) after its engine was gone.
        if (currentChat != null && !TextUtils.isEmpty(currentChat.getChannelName())) {
            leaveRoom2(currentChat.getChannelName(), null);
        }
        if (currentChat != null) {
            NimLogger.warn(TAG, "disable rtc , but not hangup " + currentThreadInfo());
            hangUpChat(currentChat.getChatId(), null);
        }

        // The engine is disposed only after any hang-up or room leave above, so removeSession
        // inside them can still leave the channel on a live engine.
        if (rtcEngine != null) {
            rtcEngine.dispose();
            rtcEngine = null;
        } else {
            NimLogger.warn(TAG, "rtc engine is already disabled!!!");
        }

        clearAccountMapping();

        // True once the engine is gone, including when it was never enabled.
        return rtcEngine == null;
    }

    @Override
    public boolean setupVideoCapturer(AVChatVideoCapturer videoCapturer) {
        NimLogger.info(TAG, "setupVideoCapturer " + currentThreadInfo());
        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null");
            return false;
        }

        // The wrapper is converted to the engine's capturer type before being set, so a null
        // capturer fails here.
        return rtcEngine.setupVideoCapturer(videoCapturer.asVideoCapturer()) == 0;
    }

    @Override
    public boolean startVideoPreview() {
        NimLogger.info(TAG, "start video preview " + currentThreadInfo());

        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null");
            return false;
        }

        // Preview needs only the engine, not a current chat.
        return rtcEngine.startVideoPreview() == 0;
    }

    @Override
    public boolean stopVideoPreview() {
        NimLogger.info(TAG, "stop video preview " + currentThreadInfo());

        if (rtcEngine == null) {
            NimLogger.error(TAG, "rtc engine is null");
            return false;
        }

        return rtcEngine.stopVideoPreview() == 0;
    }

    private boolean setCurrentChat(AVChatDataImpl chatInfo) {
        // The chat is stored before the busy check, so a chat refused here still stays in
        // chatInfoMap until its session is removed.
        chatInfoMap.put(chatInfo.getChatId(), chatInfo);
        if (currentChat != null) {
            return false;
        }

        // A new current chat starts with no pending uids and takes its first account mapping from
        // the chat's peer map, which also runs any pending tasks and audio callbacks it can.
        currentChat = chatInfo;
        pendingUids.clear();
        putAccountMapping(chatInfo.getPeerTimestamps());
        return true;
    }

    private void removeChatInfo(long chatId) {
        NimLogger.info(TAG, "remove chat info " + chatId);
        chatInfoMap.remove(chatId);
    }

    private void clearCurrentChat() {
        NimLogger.info(TAG, "remove current chat info");

        // The keep-calling and uid-polling posts are cancelled so neither runs against the next
        // chat.
        if (keepCallingTask != null) {
            mainHandler.removeCallbacks(keepCallingTask);
        }

        if (pendingUidTask != null) {
            mainHandler.removeCallbacks(pendingUidTask);
        }

        pendingUids.clear();

        // Clearing both maps means engine events arriving after this can no longer be turned into
        // accounts and are dropped or queued.
        uidByAccount.clear();
        accountByUid.clear();

        clearPendingTasks();
        clearPendingAudioCallbacks();

        // currentChat is nulled before acceptInProgress is released, so a new accept sees no
        // current chat once it can claim the flag.
        currentChat = null;

        acceptInProgress.set(false);
    }

    @Override
    public long getCurrentChatId() {
        return (currentChat == null) ? 0 : currentChat.getChatId();
    }

    private <T> boolean checkChatExists(AVChatCallback<T> callback, String error) {
        // Reports -1 to the callback and logs the message when no chat is current; the
        // keep-calling response uses it with a null callback.
        boolean exists = (currentChat != null);
        if (!exists) {
            notifyCallbackFailed(callback, -1);
            NimLogger.error(TAG, error);
        }
        return exists;
    }

    @Override
    public Long getUidByAccount(String account) {
        // A null account returns null up front because ConcurrentHashMap rejects null keys.
        return (account == null) ? null : uidByAccount.get(account);
    }

    private String getAccountByUid(long uid) {
        return accountByUid.get(uid);
    }

    private void putAccountMapping(Map<String, Long> accounts) {
        // For example, {"alice": 7} maps alice to 7 and 7 to alice, then runs tasks queued for uid
        // 7 and registers any stored audio callback for alice; a null uid value makes the
        // ConcurrentHashMap puts throw.
        uidByAccount.putAll(accounts);
        for (String account : accounts.keySet()) {
            Long uid = accounts.get(account);
            accountByUid.put(uid, account);
        }
        notifyPendingTasks();
        registerPendingAudioCallbacks();
    }

    private void notifyPendingTasks() {
        // Runs under the pendingTasks lock on the caller's thread; each task checks the mapping
        // again before notifying observers.
        synchronized (pendingTasks) {
            if (pendingTasks.isEmpty()) {
                return;
            }
            // Every mapped uid is checked, not only the new ones; run lists are emptied but their
            // keys stay in the map.
            for (Long uid : accountByUid.keySet()) {
                ArrayList<Runnable> tasks = pendingTasks.get(uid);
                if (tasks != null && !tasks.isEmpty()) {
                    for (Runnable task : tasks) {
                        task.run();
                    }
                    tasks.clear();
                }
            }
        }
    }

    private void registerPendingAudioCallbacks() {
        // Entries whose account still has no uid stay stored; mapped ones are handed to the engine
        // wrapped with their account and removed through the iterator.
        synchronized (pendingAudioCallbacks) {
            if (pendingAudioCallbacks.isEmpty()) {
                return;
            }
            Iterator<Map.Entry<String, IAVChatRemoteAudioCallBack>> iterator = pendingAudioCallbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, IAVChatRemoteAudioCallBack> next = iterator.next();
                Long uid = getUidByAccount(next.getKey());
                if (uid == null) {
                    continue;
                }
                rtcEngine.registerRemoteAudioCallBack(uid, new RemoteAudioCallBackWrapper(next.getValue(), next.getKey()));
                iterator.remove();
            }
        }
    }

    private void removePendingTask(Long uid) {
        // A null uid is ignored; otherwise all queued tasks for it are dropped under the lock.
        if (uid == null) {
            return;
        }
        synchronized (pendingTasks) {
            pendingTasks.remove(uid);
        }
    }

    private void clearPendingTasks() {
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }

    private void removePendingAudioCallback(String account) {
        // A null or empty account is ignored, which covers onUserLeave for an unknown uid.
        if (TextUtils.isEmpty(account)) {
            return;
        }
        synchronized (pendingAudioCallbacks) {
            pendingAudioCallbacks.remove(account);
        }
    }

    private void clearPendingAudioCallbacks() {
        synchronized (pendingAudioCallbacks) {
            pendingAudioCallbacks.clear();
        }
    }

    private void addPendingTask(long uid, Runnable task) {
        // Tasks for one uid share a list and are appended at its end, so they run in arrival
        // order.
        synchronized (pendingTasks) {
            ArrayList<Runnable> tasks = pendingTasks.get(uid);
            if (tasks == null) {
                tasks = new ArrayList<>();
                pendingTasks.put(uid, tasks);
            }
            tasks.add(tasks.size(), task);
        }
    }

    // 超时提醒
    private void addTimeoutTask(long chatId) {
        // Outgoing chats only; nothing is scheduled unless a timeout observer has enabled
        // timeouts.
        if (timeoutEnabled) {
            TimeoutTask task = new TimeoutTask(chatId);
            timeoutTasks.add(task);
            mainHandler.postDelayed(task, TIMEOUT_CALLER);
        }
    }

    private void removeTimeoutTask(long chatId) {
        NimLogger.info(TAG, "remove timeout: " + chatId);

        TimeoutTask timeoutTask = null;
        // Only the first task with this chat id is removed; the copy-on-write list allows the
        // removal after the loop.
        for (TimeoutTask item : timeoutTasks) {
            if (item.chatId == chatId) {
                timeoutTask = item;
                break;
            }
        }

        if (timeoutTask != null) {
            timeoutTasks.remove(timeoutTask);
            mainHandler.removeCallbacks(timeoutTask);
        }
    }

    private void removeAllTimeoutTasks() {
        NimLogger.info(TAG, "remove all timeout");
        // Every post is cancelled before the list is emptied, so no stale task can fire
        // afterwards.
        for (TimeoutTask timeoutTask : timeoutTasks) {
            mainHandler.removeCallbacks(timeoutTask);
        }
        timeoutTasks.clear();
    }

    // 被叫超时提醒
    private void scheduleTimeout(long chatId) {
        // Incoming chats only; as with addTimeoutTask, nothing is scheduled unless timeouts are
        // enabled.
        if (timeoutEnabled) {
            TimeoutTask task = new TimeoutTask(chatId);
            timeoutTasks.add(task);
            mainHandler.postDelayed(task, TIMEOUT_CALLEE);
        }
    }

    /**
     * Fires on the main thread after the caller or callee timeout and carries only the chat id it
     * was created for.
     */
    private class TimeoutTask implements Runnable {
        private long chatId;

        TimeoutTask(long chatId) {
            this.chatId = chatId;
        }

        @Override
        public void run() {
            NimLogger.info(TAG, "notify timeout [" + chatId + "]");
            // removeSession also removes this task from timeoutTasks; timeout observers are told
            // only after the session has been torn down.
            removeSession(chatId);
            dispatchEvent(timeoutObservers, chatId);
        }
    }

    // This task just notify remote device do not stop ringing
    private void scheduleKeepCalling() {
        // The loop starts only when the current chat has members to notify; the first send happens
        // after INTERVAL_KEEP_CALLING.
        if (currentChat.getMembers() != null && currentChat.getMembers().size() > 0) {
            mainHandler.postDelayed(keepCallingTask, INTERVAL_KEEP_CALLING);
        }
    }

    private void sendKeepCallingNotify() {
        // Stops quietly if the chat ended or no members are left.
        if (currentChat == null || currentChat.getMembers() == null || currentChat.getMembers().isEmpty()) {
            return;
        }
        NIMClient.getService(AVChatService.class).sendKeepCallingNotifyToIOS(currentChat)
            .setCallback(new RequestCallback<AVChatUidList>() {
                @Override
                public void onSuccess(AVChatUidList param) {
                    // The response may arrive after the chat ended, so the chat is checked again
                    // before it is changed.
                    if (!checkChatExists(null, "current chat info is null when send keep calling notify has response")) {
                        return;
                    }

                    // The returned uids become the new member list and another send is scheduled;
                    // a reply with no uids ends the loop. A failure or exception also ends it,
                    // because nothing is reposted.
                    if (param.hasUids()) {
                        currentChat.setMembers(param.getUids());
                        mainHandler.postDelayed(keepCallingTask, INTERVAL_KEEP_CALLING);
                    } else {
                        mainHandler.removeCallbacks(keepCallingTask);
                    }
                }

                @Override
                public void onFailed(int code) {
                    // IGNORE
                }

                @Override
                public void onException(java.lang.Throwable throwable) {
                    // IGNORE
                }
            });
    }

    private Runnable keepCallingTask = new Runnable() {
        @Override
        public void run() {
            // Any other queued copy is cancelled before sending, so at most one keep-calling post
            // is waiting at a time.
            mainHandler.removeCallbacks(keepCallingTask);
            sendKeepCallingNotify();
        }
    };

    private Runnable pendingUidTask = new Runnable() {
        @Override
        public void run() {
            // Repeats the mapping query every second for as long as uids stay pending;
            // handleMapping removes them, and clearCurrentChat cancels the post.
            if (pendingUids.size() != 0) {
                NIMClient.getService(AVChatService.class).queryUserAccountUidMapping(currentChat.getChannelName(), pendingUids);
                mainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * ********************** 远端通知 ***********************
     */

    // uid 与 account 的映射通知，补发等待映射的用户加入回调
    private Observer<Map<String, Long>> mappingObserver = new Observer<Map<String, Long>>() {
        @Override
        public void onEvent(Map<String, Long> accounts) {
            handleMapping(accounts);
        }

        // Each pending uid found in the new mapping has onUserJoined replayed on the main thread,
        // where its account now resolves. For example, with pending [5, 9] and mapping {bob: 5},
        // uid 5 is replayed, pending becomes [9], and polling goes on for 9.
        void handleMapping(Map<String, Long> accounts) {
            if (accounts == null || accounts.isEmpty()) {
                return;
            }
            // The mapping is stored before the replays are posted, so the replayed onUserJoined
            // finds the account.
            putAccountMapping(accounts);
            for (Long pendingUid : pendingUids) {
                final long uid = pendingUid;
                if (accounts.containsValue(uid)) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (rtcEventHandler != null) {
                                rtcEventHandler.onUserJoined(uid);
                            }
                        }
                    });
                }
            }
            pendingUids.removeAll(accounts.values());
        }
    };

    // 被叫方接受/拒绝
    private Observer<AVChatCalleeAckEvent> calleeAckObserver = new Observer<AVChatCalleeAckEvent>() {
        @Override
        public void onEvent(AVChatCalleeAckEvent response) {
            handleCalleeAck(response);
        }

        void handleCalleeAck(AVChatCalleeAckEvent response) {
            // Either answer cancels the caller's timeout; only a reject ends the session, and
            // observers hear of it after that teardown.
            final boolean isAgree = (response.getEvent() == AVChatEventType.CALLEE_ACK_AGREE);
            if (isAgree) {
                NimLogger.info(TAG, "callee agree");
            } else {
                NimLogger.info(TAG, "callee not agree");
            }

            removeTimeoutTask(response.getChatId());
            if (!isAgree) {
                removeSession(response.getChatId());
            }
            dispatchEvent(calleeAckObservers, response);
            NimLogger.info(TAG, "received callee ack " + (isAgree ? "agree" : "reject"));
        }
    };

    private Observer<AVChatOnlineAckEvent> onlineAckObserver = new Observer<AVChatOnlineAckEvent>() {
        @Override
        public void onEvent(AVChatOnlineAckEvent onlineAckEvent) {
            handleOnlineAck(onlineAckEvent);
        }

        void handleOnlineAck(AVChatOnlineAckEvent onlineAckEvent) {
            // Any online ack ends the local session for that chat, agree or reject; the event is
            // only logged with its result.
            removeSession(onlineAckEvent.getChatId());
            dispatchEvent(onlineAckObservers, onlineAckEvent);
            NimLogger.info(TAG, "received online client " + onlineAckEvent.getClientType() + " ack " +
                (onlineAckEvent.getEvent() == AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE ? "agree" : "reject"));
        }
    };

    // kicked out
    private Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode code) {
            handleStatus(code);
        }

        void handleStatus(StatusCode code) {
            // Only a status that will not log in again interrupts the chat; other status changes
            // are ignored.
            if (code.wontAutoLogin()) {
                NimLogger.info(TAG, "received kick out");
                forceInterrupt();
            }
        }
    };

    // 挂断通知
    private Observer<AVChatCommonEvent> hangUpObserver = new Observer<AVChatCommonEvent>() {
        @Override
        public void onEvent(AVChatCommonEvent notification) {
            handleHangUp(notification);
        }

        void handleHangUp(AVChatCommonEvent notification) {
            // The session is removed before hang-up observers are told, so getCurrentChatId
            // already returns 0 inside them.
            removeSession(notification.getChatId());
            dispatchEvent(hangUpObservers, notification);
            NimLogger.info(TAG, "received hang up notification");
        }
    };

    // 通话过程中的控制命令, 比如被叫方忙
    private Observer<AVChatControlEvent> controlObserver = new Observer<AVChatControlEvent>() {
        @Override
        public void onEvent(AVChatControlEvent notification) {
            handleControl(notification);
        }

        void handleControl(AVChatControlEvent notification) {
            NimLogger.info(TAG, "received control notification " + notification.getControlCommand());
            // Command 9 is turned into a CALLEE_ACK_BUSY event for callee-ack observers, built
            // from the notification's chat id, account and type, and the session is then removed;
            // control observers see every other command.
            if (notification.getControlCommand() == 9) {
                // 被叫忙
                for (Observer<AVChatCalleeAckEvent> observer : calleeAckObservers) {
                    observer.onEvent(new AVChatCalleeAckEvent(AVChatEventType.CALLEE_ACK_BUSY,
                        new AVChatDataImpl(notification.getChatId(), notification.getAccount(),
                            notification.getChatType())));
                }
                removeSession(notification.getChatId());
                NimLogger.info(TAG, " callee busy");
            } else {
                dispatchEvent(controlObservers, notification);
            }
        }
    };

    /**
     * Receives every engine event and turns uids into accounts for the observers; most events for
     * an unmapped uid are dropped, while user joins and publish or subscribe results wait until
     * the uid's account is known.
     */
    private IRtcEventHandler rtcEventHandler = new IRtcEventHandler() {
        @Override
        public void onLiveEvent(int liveEvent) {
            // Engine events may arrive off the main thread; observers are called on whichever
            // thread delivers them.
            NimLogger.error(TAG, "onLiveEvent = " + liveEvent);

            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onLiveEvent(liveEvent);
            }
        }

        @Override
        public void onJoinedChannel(int result, String info, String extraInfo, int elapsed) {
            NimLogger.info(TAG, "onJoinedChannel, res=" + result + ", elapsed=" + elapsed);
            // Any result other than 200 ends the current session; observers get the raw result
            // either way.
            if (result != 200) { // Join room failed
                removeSession(currentChat.getChatId());
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onJoinedChannel(result, info, extraInfo, elapsed);
            }
        }

        @Override
        public void onLeaveChannel(SessionStats sessionSummary) {
            NimLogger.error(TAG, "onLeaveChannel");
            for (AVChatStateObserverLite observer : stateObservers) {
                // The session statistics from the engine are not passed on.
                observer.onLeaveChannel();
            }
        }

        @Override
        public void onUserJoined(long id) {
            // Work queued for this uid is discarded as soon as its join event arrives.
            removePendingTask(id);
            final String account = getAccountByUid(id);
            // An unmapped uid is kept pending and the query poller is restarted to fire after 500
            // ms, then every second until handleMapping replays this event.
            if (TextUtils.isEmpty(account)) {
                NimLogger.warn(TAG, "onUserJoin, id=" + id + ", pending for account!");
                pendingUids.add(id);
                mainHandler.removeCallbacks(pendingUidTask);
                mainHandler.postDelayed(pendingUidTask, 500);
                return;
            }
            NimLogger.info(TAG, "onUserJoin, id=" + id + ", account=" + account);
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onUserJoined(account);
            }
        }

        @Override
        public void onUserLeave(long id, RtcStats rtcStats, int event) {
            String account = getAccountByUid(id);
            if (!TextUtils.isEmpty(account)) {
                NimLogger.info(TAG, "onUserLeave, id=" + id + ", event=" + event + ", account=" + account);
                for (AVChatStateObserverLite observer : stateObservers) {
                    observer.onUserLeave(account, event);
                }
            } else {
                NimLogger.warn(TAG, "onUserLeave, id=" + id + ", event=" + event + ", account=unknown!");
            }
            // In a chat that is not auto-accept, any remote user leaving also leaves the engine
            // channel, though the session stays until it is removed.
            if (currentChat != null && !currentChat.isAutoAccept()) {
                leaveChannel();
            }
            removePendingAudioCallback(account);
        }

        @Override
        public void onUserMuteAudio(long uid, boolean muted) {

        }

        @Override
        public void onUserMuteVideo(long uid, boolean muted) {

        }

        @Override
        public void onUserEnableVideo(long uid, boolean enabled) {

        }

        @Override
        public void onProtocolIncompatible(int status) {
            NimLogger.error(TAG, "onProtocolIncompatible " + status);
            // Engine status 0 is reported as 11002 and 1 as 11003; any other value passes through
            // unchanged.
            switch (status) {
                case 0:
                    status = 11002;
                    break;
                case 1:
                    status = 11003;
                    break;
                default:
                    break;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onProtocolIncompatible(status);
            }
        }

        @Override
        public void onDisconnectServer(int status) {
            NimLogger.error(TAG, "onDisconnectServer " + status);
            // Engine status 1 is reported as 11001, 2 as 11004 and 3 as 11005; other values pass
            // through unchanged.
            switch (status) {
                case 1:
                    status = 11001;
                    break;
                case 2:
                    status = 11004;
                    break;
                case 3:
                    status = 11005;
                    break;
                default:
                    break;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onDisconnectServer(status);
            }
        }

        @Override
        public void onNetworkQuality(long id, int level, NetStats stats) {
            NimLogger.info(TAG, "onNetworkQuality->" + id + "#" + level);
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            // Only audio loss, video loss and round-trip time are copied into the public stats
            // object, which all observers share.
            AVChatNetworkStats avChatNetworkStats = new AVChatNetworkStats();
            avChatNetworkStats.audioLostRate = stats.audioLostRate;
            avChatNetworkStats.videoLostRate = stats.videoLostRate;
            avChatNetworkStats.rtt = stats.rtt;
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onNetworkQuality(account, level, avChatNetworkStats);
            }
        }

        @Override
        public void onCallEstablished() {
            NimLogger.info(TAG, "onCallEstablished");
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onCallEstablished();
            }
        }

        @Override
        public void onDeviceEvent(int code, String desc) {
            NimLogger.info(TAG, "onDeviceEvent->" + code + "#" + desc);
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onDeviceEvent(code, desc);
            }
        }

        @Override
        public void onVideoFpsReported(long id, int fps) {
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onVideoFpsReported(account, fps);
            }
        }

        @Override
        public void onFirstVideoFrameRendered(long id) {
            // 对方首帧视频图像绘制完毕
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onFirstVideoFrameRendered(account);
            }
        }

        @Override
        public void onVideoFrameResolutionChanged(long id, int width, int height, int rotattionDegree) {
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onVideoFrameResolutionChanged(account, width, height, rotattionDegree);
            }
        }

        @Override
        public void onAVRecordingStart(long id, String path) {
            NimLogger.info(TAG, "onAVRecordingStart , uid:" + id + " , fileDir:" + path);
            // Looks the uid up in the recording map filled by startAVRecording, not in the chat
            // maps, so only recordings started through that method are reported.
            String account = accountByUidSparse.get(id);
            if (TextUtils.isEmpty(account)) {
                NimLogger.error(TAG, "onAVRecordingStart # account is null");
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAVRecordingStart(account, path);
                }
            }
        }

        @Override
        public void onAudioRecordingStart(String path) {
            NimLogger.info(TAG, "onAudioRecordingStart , fileDir:" + path);
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAudioRecordingStart(path);
                }
            }
        }

        @Override
        public void onAVRecordingCompletion(long id, String path) {
            NimLogger.info(TAG, "onAVRecordingCompletion->uid:" + id + "#filePath:" + path);
            String account = accountByUidSparse.get(id);
            if (TextUtils.isEmpty(account)) {
                NimLogger.error(TAG, "onAVRecordingCompletion # account is null");
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAVRecordingCompletion(account, path);
                }
            }
        }

        @Override
        public void onAudioRecordingCompletion(String path) {
            NimLogger.info(TAG, "onAudioRecordingCompletion->filePath:" + path);
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAudioRecordingCompletion(path);
                }
            }
        }

        @Override
        public void onLowStorageSpaceWarning(long availableSize) {
            NimLogger.info(TAG, "onLowStorageSpaceWarning->availableSize:" + availableSize);
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onLowStorageSpaceWarning(availableSize);
                }
            }
        }

        @Override
        public void onFirstVideoFrameAvailable(long id) {
            NimLogger.info(TAG, "onFirstVideoFrameAvailable->" + id);
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                NimLogger.error(TAG, "onFirstVideoFrameAvailable # account is null");
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onFirstVideoFrameAvailable(account);
            }
        }

        @Override
        public void onConnectionTypeChanged(int newConnectionType) {
            NimLogger.info(TAG, "onConnectionTypeChanged->" + newConnectionType);
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onConnectionTypeChanged(newConnectionType);
            }
        }

        @Override
        public void onReloginCallback(int errorCode, RtcConfig config) {
            reloginWithConfig(errorCode, config);
        }

        @Override
        public void onTakeSnapshotResult(long id, boolean success, String path) {
            NimLogger.info(TAG, "onTakeSnapshotResult->" + id + "#" + success);
            String account = getAccountByUid(id);
            if (TextUtils.isEmpty(account)) {
                NimLogger.error(TAG, "onTakeSnapshotResult # account is null");
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onTakeSnapshotResult(account, success, path);
                }
            }
        }

        @Override
        public boolean onVideoFrameFilter(VideoFrame videoFrame, boolean option) {
            boolean result;
            // Only the first state observer can filter frames; with none registered the frame is
            // kept by returning true.
            AVChatStateObserverLite observer = stateObservers.isEmpty() ? null : stateObservers.get(0);
            if (observer != null) {
                if (AVChatManagerImpl.this.videoFrame == null) {
                    AVChatManagerImpl.this.videoFrame = new AVChatVideoFrame();
                }
                // The engine frame's fields are copied into the reused wrapper, the observer may
                // change them, and only a true result copies them back into the engine's frame.
                AVChatManagerImpl.this.videoFrame.data = videoFrame.data;
                AVChatManagerImpl.this.videoFrame.dataMirror = videoFrame.dataMirror;
                AVChatManagerImpl.this.videoFrame.dataLen = videoFrame.dataLen;
                AVChatManagerImpl.this.videoFrame.format = videoFrame.format;
                AVChatManagerImpl.this.videoFrame.height = videoFrame.height;
                AVChatManagerImpl.this.videoFrame.rotation = videoFrame.rotation;
                AVChatManagerImpl.this.videoFrame.width = videoFrame.width;
                AVChatManagerImpl.this.videoFrame.dualInput = videoFrame.dualInput;
                result = observer.onVideoFrameFilter(AVChatManagerImpl.this.videoFrame, option);
                if (result) {
                    videoFrame.data = AVChatManagerImpl.this.videoFrame.data;
                    videoFrame.dataMirror = AVChatManagerImpl.this.videoFrame.dataMirror;
                    videoFrame.dataLen = AVChatManagerImpl.this.videoFrame.dataLen;
                    videoFrame.format = AVChatManagerImpl.this.videoFrame.format;
                    videoFrame.height = AVChatManagerImpl.this.videoFrame.height;
                    videoFrame.rotation = AVChatManagerImpl.this.videoFrame.rotation;
                    videoFrame.width = AVChatManagerImpl.this.videoFrame.width;
                    videoFrame.dualInput = AVChatManagerImpl.this.videoFrame.dualInput;
                }
            } else {
                result = true;
            }
            return result;
        }

        @Override
        public boolean onVideoFrameFilter(final com.netease.nrtc.sdk.video.VideoFrame src, final com.netease.nrtc.sdk.video.VideoFrame[] dst, final VideoFilterParameter parameter) {
            // The newer frame type is passed to the first observer as is, with no wrapper or
            // copy-back.
            AVChatStateObserverLite observer = stateObservers.isEmpty() ? null : stateObservers.get(0);
            if (observer != null) {
                return observer.onVideoFrameFilter(src, dst, parameter);
            }
            return true;
        }

        @Override
        public boolean onAudioFrameFilter(AudioFrame audioFrame) {
            AVChatStateObserverLite observer = stateObservers.isEmpty() ? null : stateObservers.get(0);
            if (observer != null) {
                // Each audio frame is wrapped in a new AVChatAudioFrame before the first observer
                // sees it.
                return observer.onAudioFrameFilter(new AVChatAudioFrame(audioFrame));
            }
            return true;
        }

        @Override
        public void onAudioDeviceChanged(int activeDevice, Set<Integer> set, boolean hasHeadset) {
            NimLogger.info(TAG, "onAudioOutputDeviceChanged->" + activeDevice);
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onAudioDeviceChanged(activeDevice, set, hasHeadset);
            }
        }

        @Override
        public void onReportSpeaker(int activeCount, long[] uids, int[] energies, int mixedEnergy) {
            Map<String, Integer> reports = new HashMap<>();
            // activeCount is the number of entries in both arrays. For example, three entries with
            // one unmapped uid give a map of two accounts.
            for (int i = 0; i < activeCount; i++) {
                long uid = uids[i];
                String account = getAccountByUid(uid);
                if (TextUtils.isEmpty(account)) {
                    continue;
                }
                reports.put(account, energies[i]);
            }
            // The report is skipped entirely when no uid could be mapped, so observers never see
            // an empty map.
            if (reports.isEmpty()) {
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onReportSpeaker(reports, mixedEnergy);
            }
        }

        @Override
        public void onAudioMixingEvent(int event) {
            // Codes 3102 and 3104 get a text label in the log; other codes log an empty label.
            NimLogger.info(TAG, "onAudioMixingEvent->" + event + "#" + audioMixingErrorMessage(event));
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAudioMixingEvent(event);
                }
            }
        }

        @Override
        public void onAudioMixingProgressUpdated(long elapsed, long total) {
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAudioMixingProgressUpdated(elapsed, total);
                }
            }
        }

        @Override
        public void onAudioEffectPreload(int effectID, int error) {
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAudioEffectPreload(effectID, error);
                }
            }
        }

        @Override
        public void onAudioEffectPlayEvent(int effectID, int event) {
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onAudioEffectPlayEvent(effectID, event);
                }
            }
        }

        @Override
        public void onSessionStats(SessionStats stats) {
            // One converted stats object is made per report and shared by all observers.
            AVChatSessionStats avChatStats = AVChatSessionStats.fork(stats);
            for (AVChatStateObserverLite observer : stateObservers) {
                observer.onSessionStats(avChatStats);
            }
        }

        @Override
        public void onPublishVideoResult(int resultCode) {
            NimLogger.info(TAG, "onPublishVideoResult , result : " + resultCode);
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onPublishVideoResult(resultCode);
                }
            }
        }

        @Override
        public void onUnpublishVideoResult(int resultCode) {
            NimLogger.info(TAG, "onUnpublishVideoResult , result : " + resultCode);
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onUnpublishVideoResult(resultCode);
                }
            }
        }

        @Override
        public void onSubscribeVideoResult(final long uid, final int type, final int resultCode) {
            String account = getAccountByUid(uid);
            NimLogger.info(TAG, "onSubscribeVideoResult , account : " + account + " ,type : " + type + " ,ret : " + resultCode);
            // An unmapped uid gets a task that notifies observers once notifyPendingTasks runs for
            // it, unless onUserJoined or a new chat drops it first; the task checks the account
            // again when it runs.
            if (TextUtils.isEmpty(account)) {
                addPendingTask(uid, new Runnable() {
                    @Override
                    public void run() {
                        String account = getAccountByUid(uid);
                        if (account == null) {
                            return;
                        }
                        NimLogger.info(TAG, "run pending task , onSubscribeVideoResult , uid = " + uid + " , result = " + resultCode);
                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver stateObserver = asStateObserver(observer);
                            if (stateObserver != null) {
                                stateObserver.onSubscribeVideoResult(account, type, resultCode);
                            }
                        }
                    }
                });
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onSubscribeVideoResult(account, type, resultCode);
                }
            }
        }

        @Override
        public void onUnsubscribeVideoResult(final long uid, final int type, final int resultCode) {
            String account = getAccountByUid(uid);
            NimLogger.info(TAG, "onUnsubscribeVideoResult , account : " + account + " ,type : " + type + " ,ret : " + resultCode);
            // Same queueing as onSubscribeVideoResult, for unsubscribe results.
            if (TextUtils.isEmpty(account)) {
                addPendingTask(uid, new Runnable() {
                    @Override
                    public void run() {
                        String account = getAccountByUid(uid);
                        if (account == null) {
                            return;
                        }
                        NimLogger.info(TAG, "run pending task , onUnsubscribeVideoResult , uid = " + uid + " , result = " + resultCode);
                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver stateObserver = asStateObserver(observer);
                            if (stateObserver != null) {
                                stateObserver.onUnsubscribeVideoResult(account, type, resultCode);
                            }
                        }
                    }
                });
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onUnsubscribeVideoResult(account, type, resultCode);
                }
            }
        }

        @Override
        public void onRemotePublishVideo(final long uid, final int[] types) {
            String account = getAccountByUid(uid);
            NimLogger.info(TAG, "onRemotePublishVideo , account : " + account);
            // Same queueing, for a remote user publishing video; the published types array is
            // captured as given.
            if (TextUtils.isEmpty(account)) {
                addPendingTask(uid, new Runnable() {
                    @Override
                    public void run() {
                        String account = getAccountByUid(uid);
                        if (account == null) {
                            return;
                        }
                        NimLogger.info(TAG, "run pending task , onRemotePublishVideo , uid = " + uid);
                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver stateObserver = asStateObserver(observer);
                            if (stateObserver != null) {
                                stateObserver.onRemotePublishVideo(account, types);
                            }
                        }
                    }
                });
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onRemotePublishVideo(account, types);
                }
            }
        }

        @Override
        public void onRemoteUnpublishVideo(final long uid) {
            String account = getAccountByUid(uid);
            NimLogger.info(TAG, "onRemoteUnpublishVideo , account : " + account);
            // Same queueing, for a remote user stopping video.
            if (TextUtils.isEmpty(account)) {
                addPendingTask(uid, new Runnable() {
                    @Override
                    public void run() {
                        String account = getAccountByUid(uid);
                        if (account == null) {
                            return;
                        }
                        NimLogger.info(TAG, "run pending task , onRemoteUnpublishVideo , uid = " + uid);
                        for (AVChatStateObserverLite observer : stateObservers) {
                            AVChatStateObserver stateObserver = asStateObserver(observer);
                            if (stateObserver != null) {
                                stateObserver.onRemoteUnpublishVideo(account);
                            }
                        }
                    }
                });
                return;
            }
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onRemoteUnpublishVideo(account);
                }
            }
        }

        @Override
        public void onUnsubscribeAudioResult(int ret) {
            NimLogger.info(TAG, "onUnsubscribeAudioResult , ret : " + ret);
            // Audio subscription results carry no uid, so they are passed on without any mapping.
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onUnsubscribeAudioResult(ret);
                }
            }
        }

        @Override
        public void onSubscribeAudioResult(int ret) {
            NimLogger.info(TAG, "onSubscribeAudioResult , ret : " + ret);
            for (AVChatStateObserverLite observer : stateObservers) {
                AVChatStateObserver stateObserver = asStateObserver(observer);
                if (stateObserver != null) {
                    stateObserver.onSubscribeAudioResult(ret);
                }
            }
        }

        @Override
        public void onVideoCapturerStarted(boolean success) {
            // useless for sdk
        }

        @Override
        public void onVideoCapturerStopped() {
            // useless for sdk
        }
    };

    // 引擎重登录时向服务器重新获取 turn/proxy 配置
    private void reloginWithConfig(final int errorCode, final RtcConfig config) {
        // Only a relogin for the current chat's channel is handled; the request asks the server
        // for a fresh config for that chat id.
        if (config == null || currentChat == null || config.channel != currentChat.getChatId()) {
            NimLogger.error(TAG, "relogin callback , but not current , reason : " + errorCode);
            return;
        }
        ReloginConfigRequest onlineRequest = new ReloginConfigRequest(new ChatIdParam(currentChat.getChatId())) {
            @Override
            public void onResponse(final NetResponse netRsp) {
                // A failed response is ignored and the engine keeps its current config.
                if (!netRsp.isSuccess()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The chat may have changed while the request was outstanding, so it is
                        // checked again on the main thread.
                        if (currentChat == null || config.channel != currentChat.getChatId()) {
                            NimLogger.error(TAG, "relogin request config success , but not current , reason : " + errorCode);
                            return;
                        }
                        ReloginConfigResponse response = (ReloginConfigResponse) netRsp;
                        RtcConfigBuilder builder = new RtcConfigBuilder();
                        builder.parse(response.getConfig());
                        RtcConfig tmp = builder.build();
                        // If the server config has no turn, proxy or reproxy, the engine is not
                        // updated.
                        if (NIMUtil.isEmpty(tmp.turn) && NIMUtil.isEmpty(tmp.proxy) && NIMUtil.isEmpty(tmp.reproxy)) {
                            NimLogger.error(TAG, "relogin request config success , but all empty");
                            return;
                        }
                        NimLogger.debug(TAG, "relogin new config :" + response.getConfig());
                        // Each non-empty field is copied into both the engine's relogin config and
                        // the stored rtcConfig; for example, a reply with only proxy set changes
                        // proxy and keeps the old turn and reproxy.
                        if (!NIMUtil.isEmpty(tmp.turn)) {
                            config.turn = tmp.turn;
                            rtcConfig.turn = tmp.turn;
                        }
                        if (!NIMUtil.isEmpty(tmp.proxy)) {
                            config.proxy = tmp.proxy;
                            rtcConfig.proxy = tmp.proxy;
                        }
                        if (!NIMUtil.isEmpty(tmp.reproxy)) {
                            config.reproxy = tmp.reproxy;
                            rtcConfig.reproxy = tmp.reproxy;
                        }
                        rtcEngine.setNewLoginConfig(config);
                    }
                });
            }
        };
        RequestDispatcher.getInstance().send(onlineRequest);
    }

    private static String currentThreadInfo() {
        // Appended to log lines to show which thread made each call.
        return " @[name=" + Thread.currentThread().getName() + ", id=" + Thread.currentThread().getId() + "]";
    }

    private void recordFeatureStatistics(String feature, String value) {
        // An empty feature name is ignored and a null value is recorded as "none"; the pair goes
        // to the engine through setParameterInternal, so it is lost silently when no engine
        // exists.
        if (TextUtils.isEmpty(feature)) {
            return;
        }
        if (value == null) {
            value = "none";
        }
        // The key's type is known only at run time (a Pair); the raw key lets the value through.
        setParameterInternal((AVChatParameters.Key) AVChatParameters.Key.createSpecializedKey("key_sdk_feature_statistics"), Pair.create(feature, value));
    }

    private static String audioMixingErrorMessage(int error) {
        // Only gives log text; callers receive the numeric event unchanged.
        switch (error) {
            case 3102:
                return "audio mixing error";
            case 3104:
                return "audio mixing finished";
            default:
                return "";
        }
    }
}
