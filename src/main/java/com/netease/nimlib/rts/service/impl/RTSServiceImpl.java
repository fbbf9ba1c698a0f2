/*
 * Builds the RTS requests to the IM server: each public method writes its arguments into a Packer
 * body in the order its command's comment gives, and send wraps that body with SERVICE_ID and the
 * command in a PackedRequest for RequestSender. Lists are written as their size followed by each
 * item. Each method but queryUserAccounts hands back the future that carries the reply.
 */
package com.netease.nimlib.rts.service.impl;

import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.PackedRequest;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.rts.AccountList;
import com.netease.nimlib.rts.RTSService;
import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;
import com.netease.nimlib.service.AbstractService;

import java.util.List;

/**
 * The RTS requests, on the IM server's RTS service. Each reply or push decodes as the Response
 * class of its command (biz.protocol.inbound.response); RtsResponseHandler handles them.
 */
public class RTSServiceImpl extends AbstractService implements RTSService {
    public static final byte SERVICE_ID = 30;
    /** tunnel types, callee, extendMessage; reply CreateSessionResponse */
    public static final byte CMD_CREATE = 1;
    /** name, tag; reply with its code alone */
    public static final byte CMD_CREATE_NAMED = 2;
    /** name; reply JoinSessionResponse */
    public static final byte CMD_JOIN = 3;
    /** push SessionNotifyResponse: an incoming session */
    public static final byte CMD_SESSION_NOTIFY = 4;
    /** channel, caller, 1 accept / 0 reject; reply AckResponse */
    public static final byte CMD_ACK = 5;
    /** push SessionAckNotifyResponse */
    public static final byte CMD_ACK_NOTIFY = 6;
    /** channel; reply CloseSessionResponse */
    public static final byte CMD_CLOSE = 7;
    /** push SessionCloseNotifyResponse */
    public static final byte CMD_CLOSE_NOTIFY = 8;
    /** channel, type, command; reply ControlResponse */
    public static final byte CMD_CONTROL = 9;
    /** push ControlNotifyResponse */
    public static final byte CMD_CONTROL_NOTIFY = 10;
    /** channel, invitees; reply KeepNotifyResponse */
    public static final byte CMD_KEEP_CALLING = 11;
    /** local session id, uids; reply OnlineSyncResponse */
    public static final byte CMD_QUERY_ACCOUNTS = 12;

    @Override
    public AbortableFuture<SessionInfo> createSession1(List<RTSTunnelType> tunnelTypes, String account, RTSNotifyOption notifyOption) {
        // A null list throws here, before anything is sent; two types give the body 2, then each
        // type's int value, then the account and the extend message.
        Packer body = new Packer().putInt(tunnelTypes.size());
        for (RTSTunnelType type : tunnelTypes) {
            body.putInt(type.getValue());
        }
        // Without a notify option the extend message is null, but the field is still written, so
        // the body keeps the same field count.
        body.putString(account).putString(notifyOption == null ? null : notifyOption.extendMessage);
        return send(CMD_CREATE, body);
    }

    @Override
    public InvocationFuture<Void> createSession2(String name, String sessionTag) {
        return send(CMD_CREATE_NAMED, new Packer().putString(name).putString(sessionTag));
    }

    @Override
    public AbortableFuture<SessionInfo> joinSession2(String name) {
        return send(CMD_JOIN, new Packer().putString(name));
    }

    @Override
    public InvocationFuture<Void> acceptSession1(SessionInfo info) {
        // Accept and reject share CMD_ACK and the same body, differing only in the last int: 1
        // here, 0 in rejectSession1.
        return send(CMD_ACK, new Packer().putLong(info.getChannelId()).putString(info.getAccount()).putInt(1));
    }

    @Override
    public InvocationFuture<Void> rejectSession1(SessionInfo info) {
        return send(CMD_ACK, new Packer().putLong(info.getChannelId()).putString(info.getAccount()).putInt(0));
    }

    @Override
    public InvocationFuture<Void> hangUpSession1(long channelId) {
        return send(CMD_CLOSE, new Packer().putLong(channelId));
    }

    @Override
    public InvocationFuture<Void> sendControlCommand(long channelId, byte type, String command) {
        // The byte type is widened and written as an int.
        return send(CMD_CONTROL, new Packer().putLong(channelId).putInt(type).putString(command));
    }

    @Override
    public void queryUserAccounts(String localSessionId, List<Long> uids) {
        // The uids follow the same size-then-items layout as the tunnel types in createSession1.
        Packer body = new Packer().putString(localSessionId).putInt(uids.size());
        for (long uid : uids) {
            body.putLong(uid);
        }
        // The future is dropped, so whoever calls this gets no callback for the reply.
        send(CMD_QUERY_ACCOUNTS, body);
    }

    @Override
    public InvocationFuture<AccountList> sendKeepCallingNotifyToIOS(SessionInfo info) {
        // getInviteeAccounts is called once for the count and again for the loop; both calls must
        // yield the same list or the count and items disagree.
        Packer body = new Packer().putLong(info.getChannelId()).putInt(info.getInviteeAccounts().size());
        for (String account : info.getInviteeAccounts()) {
            body.putString(account);
        }
        return send(CMD_KEEP_CALLING, body);
    }

    private static <T> AbortableFuture<T> send(byte command, Packer body) {
        // T is inferred from each caller's return type; nothing here checks that the reply's
        // result matches it.
        return RequestSender.getInstance().send(new PackedRequest(SERVICE_ID, command, body));
    }
}
