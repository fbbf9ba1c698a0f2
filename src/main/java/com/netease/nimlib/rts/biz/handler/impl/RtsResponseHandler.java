/*
 * handle runs for each decoded RTS response: a failure stops at once, and an instanceof chain
 * picks the branch by response type. SessionNotifyResponse and JoinSessionResponse both extend
 * CreateSessionResponse, so the branch order decides which counts as a reply. An incoming session
 * is caught first, while a join reply falls into the create branch. Pushes other than incoming
 * sessions go to RTSObserverImpl.notifyEvent, keyed by the channel id they carry.
 */
package com.netease.nimlib.rts.biz.handler.impl;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.rts.RTSManagerImpl;
import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.rts.UserTimestampEvent;
import com.netease.nimlib.rts.biz.protocol.inbound.response.ControlNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.CreateSessionResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.KeepNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.OnlineSyncResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.SessionAckNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.SessionCloseNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.SessionNotifyResponse;
import com.netease.nimlib.rts.service.impl.RTSObserverImpl;
import com.netease.nimlib.sdk.rts.constant.RTSEventType;
import com.netease.nimlib.sdk.rts.model.RTSCalleeAckEvent;
import com.netease.nimlib.sdk.rts.model.RTSCommonEvent;
import com.netease.nimlib.sdk.rts.model.RTSControlEvent;
import com.netease.nimlib.sdk.rts.model.RTSOnlineAckEvent;

/**
 * The RTS replies and pushes: a reply completes its request's future with what it carries (the
 * dispatcher completes the bodiless ones and every failure with the code); an incoming session
 * goes to RTSManagerImpl on the main thread; every other push becomes a ChannelEvent for the
 * RTSObserver of its channel.
 */
public class RtsResponseHandler extends ResponseHandler {
    /**
     * Bound to the main looper, so addSession runs on the main thread whatever thread handle is
     * called on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void handle(Response response) {
        // No event or result is produced here for a failed response.
        if (!response.isSuccess()) {
            return;
        }
        // Checked before CreateSessionResponse, its superclass; if the two were swapped, an
        // incoming session would complete a request's future instead of being added.
        if (response instanceof SessionNotifyResponse) {
            // The info is read now and captured by the runnable, which runs later on the main
            // thread.
            final SessionInfo info = ((SessionNotifyResponse) response).getSessionInfo();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    RTSManagerImpl.SingletonHolder.INSTANCE.addSession(info);
                }
            });
        } else if (response instanceof CreateSessionResponse) {
            notifyResult(response, ((CreateSessionResponse) response).getSessionInfo());
        } else if (response instanceof KeepNotifyResponse) {
            notifyResult(response, ((KeepNotifyResponse) response).getAccountList());
        } else if (response instanceof SessionAckNotifyResponse) {
            onAck((SessionAckNotifyResponse) response);
        } else if (response instanceof SessionCloseNotifyResponse) {
            SessionCloseNotifyResponse close = (SessionCloseNotifyResponse) response;
            // The close push carries only a channel and an account, so the SessionInfo is built
            // from those two.
            SessionInfo info = new SessionInfo(close.getChannelId(), close.getAccount());
            RTSObserverImpl.notifyEvent(close.getChannelId(), new RTSCommonEvent(RTSEventType.PEER_HANG_UP, info));
        } else if (response instanceof ControlNotifyResponse) {
            ControlNotifyResponse control = (ControlNotifyResponse) response;
            SessionInfo info = new SessionInfo(control.getChannelId(), control.getAccount());
            RTSObserverImpl.notifyEvent(control.getChannelId(), new RTSControlEvent(info, control.getCommand()));
        } else if (response instanceof OnlineSyncResponse) {
            OnlineSyncResponse sync = (OnlineSyncResponse) response;
            // A query's result has no single peer, so the account is null and the account-to-uid
            // map rides in the user timestamps.
            SessionInfo info = new SessionInfo(sync.getChannelId(), null);
            info.setUserTimestamps(sync.getAccountUids());
            RTSObserverImpl.notifyEvent(sync.getChannelId(), new UserTimestampEvent(RTSEventType.NOTIFY_ACCOUNT_ID_MAPPING, info));
        }
    }

    /**
     * The callee's answer reaches the caller as a callee ack; when the callee is this account, it
     * answered on another client, and this client gets an online-client ack.
     */
    private void onAck(SessionAckNotifyResponse ack) {
        SessionInfo info = new SessionInfo(ack.getChannelId(), ack.getAccount());
        RTSCommonEvent event;
        // For example, a callee ack naming this client's own account with agree true becomes
        // CALLEE_ONLINE_CLIENT_ACK_AGREE, carrying the answering client's type; a reject from a
        // peer account becomes CALLEE_ACK_REJECT.
        if (ack.getAccount().equals(NimClient.getAccount())) {
            RTSEventType type = ack.isAgree() ? RTSEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : RTSEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT;
            event = new RTSOnlineAckEvent(type, info, ack.getClientType());
        } else {
            event = new RTSCalleeAckEvent(ack.isAgree() ? RTSEventType.CALLEE_ACK_AGREE : RTSEventType.CALLEE_ACK_REJECT, info);
        }
        // Both kinds of ack go to the observer of the channel the push names.
        RTSObserverImpl.notifyEvent(ack.getChannelId(), event);
    }
}
