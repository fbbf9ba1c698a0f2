/*
 * Builds the AVChat service's requests and registers the handlers for its replies and pushes. Most
 * methods pack a body with Packer and pass it to send, which wraps the body in an AVChatRequest
 * under a command id and returns RequestSender's future. call and joinChannelByName use their own
 * request classes instead. registerResponses has to run on the dispatcher before any of these
 * replies can be handled.
 */
package com.netease.nimlib.avchat;

import com.netease.nimlib.avchat.handler.AVChatResponseHandler;
import com.netease.nimlib.avchat.handler.CallRecordSyncHandler;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatCallRequest;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatCallStatus;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatRequest;
import com.netease.nimlib.avchat.protocol.response.call.ReloginConfigResponse;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatBasePacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatCallPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatCallRequestPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatCalleeAckPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatControlPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatEventPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatHangUpPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatInvitePacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatOnlineAckPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatRecordPacket;
import com.netease.nimlib.avchat.protocol.response.impl.AVChatSyncPacket;
import com.netease.nimlib.avchat.protocol.response.impl.CallRecordListPacket;
import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.property.Property;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.InvocationFuture;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatLiveTaskConfig;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.service.AbstractService;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The AVChat service's requests (service 9); AVChatResponseHandler completes their futures.
 */
public class AVChatServiceImpl extends AbstractService implements AVChatService {
    /**
     * The AVChat replies and pushes with their handlers, and the relogin config reply that its
     * request reads itself.
     */
    public static void registerResponses(RequestDispatcher dispatcher) {
        // One handler instance serves every packet type in the list; call record lists get a
        // handler of their own.
        ResponseHandler handler = new AVChatResponseHandler();
        for (Class<? extends Response> packet : Arrays.<Class<? extends Response>>asList(AVChatBasePacket.class, AVChatCallRequestPacket.class, AVChatCallPacket.class,
                AVChatRecordPacket.class, AVChatCalleeAckPacket.class, AVChatHangUpPacket.class, AVChatControlPacket.class,
                AVChatOnlineAckPacket.class, AVChatSyncPacket.class, AVChatInvitePacket.class, AVChatEventPacket.class)) {
            dispatcher.register(packet, handler);
        }
        dispatcher.register(CallRecordListPacket.class, new CallRecordSyncHandler());
        dispatcher.register(ReloginConfigResponse.class, null);
    }

    /**
     * T is inferred from the caller's return type, for example Void for hangUp and
     * AVChatChannelInfoImpl for createChannelByName.
     */
    private static <T> AbortableFuture<T> send(int commandId, Packer body) {
        return RequestSender.getInstance().send(new AVChatRequest(commandId, body));
    }

    @Override
    public AbortableFuture<AVChatDataImpl> call(String account, AVChatType callType, AVChatNotifyOption notifyOpt,
                                                String turnResults) {
        // The request takes a list of accounts, and this call rings exactly one; the call type is
        // sent as its numeric value.
        return RequestSender.getInstance().send(new AVChatCallRequest(callType.getValue(),
                Collections.singletonList(account), notifyOpt, turnResults));
    }

    /** Control (command 8): the chat and the command. */
    @Override
    public InvocationFuture<Void> sendControlCommand(long chatId, byte command) {
        // The command byte is widened to an int in the body.
        return send(8, new Packer().putLong(chatId).putInt(command));
    }

    @Override
    public InvocationFuture<Void> accept(AVChatDataImpl chat, String turnResults) {
        return answer(chat, true, turnResults);
    }

    @Override
    public InvocationFuture<Void> reject(AVChatDataImpl chat, String turnResults) {
        return answer(chat, false, turnResults);
    }

    /** Accept or reject (command 4): the chat, its type, the caller, the answer, the turn results. */
    private InvocationFuture<Void> answer(AVChatDataImpl chat, boolean accept, String turnResults) {
        // Accept and reject share this one command, and the answer is packed as 1 or 0.
        return send(4, new Packer().putLong(chat.getChatId()).putInt(chat.getChatType().getValue())
                .putString(chat.getAccount()).putInt(accept ? 1 : 0).putString(turnResults));
    }

    /** Hang up (command 6): the chat. */
    @Override
    public InvocationFuture<Void> hangUp(long chatId) {
        return send(6, new Packer().putLong(chatId));
    }

    @Override
    public AbortableFuture<AVChatDataImpl> joinChannelByName(String channelName, boolean liveMode, String turnResults) {
        // Joining by name uses its own request class rather than a command-numbered AVChatRequest.
        return RequestSender.getInstance().send(new AVChatCallStatus(channelName, liveMode, turnResults));
    }

    /**
     * Create a room (command 13): the name, server recording, the extra and the live tasks, each a
     * property: 1 task id, 2 push URL, 3 layout mode, 4 layout parameters, 5 server recording, 6
     * main picture account.
     */
    @Override
    public InvocationFuture<AVChatChannelInfoImpl> createChannelByName(String channelName, boolean record, String extra,
                                                                       List<AVChatLiveTaskConfig> liveConfigs) {
        // A null list is packed as zero tasks, so the count written is 0 and no properties follow.
        List<AVChatLiveTaskConfig> tasks = liveConfigs == null ? Collections.<AVChatLiveTaskConfig>emptyList() : liveConfigs;
        // The body order is name, record as 1 or 0, extra, task count, then one property per task;
        // two tasks write a count of 2 followed by two properties.
        Packer body = new Packer().putString(channelName).putInt(record ? 1 : 0).putString(extra).putInt(tasks.size());
        for (AVChatLiveTaskConfig task : tasks) {
            Property property = new Property();
            property.put(1, task.getTaskId());
            property.put(2, task.getPushUrl());
            property.put(3, task.getLayoutMode());
            property.put(4, task.getLayoutPara());
            // Booleans go over the wire as 1 or 0.
            property.put(5, task.isServerRecord() ? 1 : 0);
            property.put(6, task.getMainPictureAccount());
            body.putProperty(property);
        }
        return send(13, body);
    }

    /** Keep calling (command 3): the chat and the callees still to ring. */
    @Override
    public InvocationFuture<AVChatUidList> sendKeepCallingNotifyToIOS(AVChatDataImpl data) {
        // putStrings appends the members after the chat id.
        return send(3, AVChatRequest.putStrings(new Packer().putLong(data.getChatId()), data.getMembers()));
    }

    /** Uid mapping query (command 15): the room and the uids; an AVChatEventPacket answers. */
    @Override
    public void queryUserAccountUidMapping(String channelName, List<Long> uids) {
        // The uid count is written before the uids; for example, [7, 9] packs as 2, 7, 9.
        Packer body = new Packer().putString(channelName).putInt(uids.size());
        for (long uid : uids) {
            body.putLong(uid);
        }
        // The returned future is ignored.
        send(15, body);
    }

    /** Net detect upload (command 10): the result's JSON. */
    @Override
    public void uploadNetDetectResult(String result) {
        // The returned future is ignored, so the caller gets no result for the upload.
        send(10, new Packer().putString(result));
    }
}
