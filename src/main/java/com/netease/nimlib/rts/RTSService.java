package com.netease.nimlib.rts;

import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.List;

/**
 * The RTS requests to the IM server. Sessions of API v1 are one-to-one calls, those of v2 named
 * multi-user sessions.
 */
public interface RTSService {
    /**
     * Calls account; the result holds the channel, this client's uid (ackTime), the uids of both
     * accounts and the tunnels' infos.
     */
    AbortableFuture<SessionInfo> createSession1(List<RTSTunnelType> tunnelTypes, String account, RTSNotifyOption notifyOption);

    InvocationFuture<Void> createSession2(String name, String sessionTag);

    AbortableFuture<SessionInfo> joinSession2(String name);

    InvocationFuture<Void> acceptSession1(SessionInfo info);

    InvocationFuture<Void> rejectSession1(SessionInfo info);

    InvocationFuture<Void> hangUpSession1(long channelId);

    InvocationFuture<Void> sendControlCommand(long channelId, byte type, String command);

    /**
     * Asks for the accounts of the uids; they arrive as a NOTIFY_ACCOUNT_ID_MAPPING event.
     */
    void queryUserAccounts(String localSessionId, List<Long> uids);

    /**
     * Calls again the invitees reached only by push; the result lists those still to call.
     */
    InvocationFuture<AccountList> sendKeepCallingNotifyToIOS(SessionInfo info);
}
