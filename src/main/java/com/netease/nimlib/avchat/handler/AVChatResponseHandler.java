/*
 * Routes call signalling responses by command id to one handler each. Responses to the client's
 * own requests are completed through notifyResult, with a payload built from the packet and, where
 * needed, from the original request returned by getRequest. Unsolicited notifications become
 * events sent through AVChatEventDispatcher. The handlers also keep a local call record: outgoing
 * and incoming calls create it as Missed, acknowledgements look it up by channel and move it to
 * Success or Rejected, and a peer hang-up fills in its duration. Online incoming calls are also
 * posted to the call manager singleton.
 */
package com.netease.nimlib.avchat.handler;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.avchat.AVChatChannelInfoImpl;
import com.netease.nimlib.avchat.AVChatDataImpl;
import com.netease.nimlib.avchat.AVChatHelper;
import com.netease.nimlib.avchat.AVChatManagerImpl;
import com.netease.nimlib.avchat.AVChatRecordAttachment;
import com.netease.nimlib.avchat.AVChatRecordDao;
import com.netease.nimlib.avchat.AVChatUidList;
import com.netease.nimlib.avchat.event.AVChatEventDispatcher;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatCallRequest;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatCallStatus;
import com.netease.nimlib.avchat.protocol.request.impl.AVChatRequestReceipt;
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
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.sdk.avchat.constant.AVChatEventType;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatCalleeAckEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatCommonEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatControlEvent;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;
import com.netease.nimlib.sdk.avchat.model.AVChatOnlineAckEvent;
import com.netease.nimlib.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public class AVChatResponseHandler extends ResponseHandler {

    @Override
    public void handle(Response packet) {
        // Ids 4, 6, 8 and 10 carry no payload and complete their request with null. Any unlisted
        // id is ignored.
        switch (packet.getCommandId()) {
            case 1:
                handleCallRequest((AVChatCallRequestPacket) packet);
                break;
            case 2:
                handleOfflineCall((AVChatCallPacket) packet);
                break;
            case 4:
            case 6:
            case 8:
            case 10:
                handleSimpleEvent((AVChatBasePacket) packet);
                break;
            case 5:
                handleCalleeAck((AVChatCalleeAckPacket) packet);
                break;
            case 7:
                handlePeerHangUp((AVChatHangUpPacket) packet);
                break;
            case 9:
                handleControlNotify((AVChatControlPacket) packet);
                break;
            case 3:
                handleRecordEvent((AVChatRecordPacket) packet);
                break;
            case 12:
                handleOnlineAck((AVChatOnlineAckPacket) packet);
                break;
            case 13:
                handleCallInfo((AVChatSyncPacket) packet);
                break;
            case 14:
                handleSessionInvite((AVChatInvitePacket) packet);
                break;
            case 15:
                handleSessionEvent((AVChatEventPacket) packet);
            default:
                break;
        }
    }

    private void handleSessionEvent(AVChatEventPacket packet) {
        // Session events are forwarded unchanged, with no request completion and no record update.
        AVChatEventDispatcher.dispatch(packet.getEvent());
    }

    private void handleCallInfo(AVChatSyncPacket packet) {
        AVChatChannelInfoImpl channelInfo = new AVChatChannelInfoImpl();
        channelInfo.setTimetagMs(packet.getTimetag());
        // Only the timetag is filled in before this info object completes the pending request.
        notifyResult(packet, channelInfo);
    }

    private void handleSessionInvite(AVChatInvitePacket packet) {
        // getRequest returns the request this response answers, cast here to the call-status type
        // used for invites.
        AVChatCallStatus requestData = (AVChatCallStatus) getRequest(packet);
        AVChatDataImpl data = null;
        // A failed invite, or one whose request asked to ignore the result, still completes the
        // request, but with null data.
        if (packet.isSuccess() && !(requestData.isIgnoreResult())) {
            // gen event info
            data = new AVChatDataImpl();
            data.setSessionId(packet.getSessionId());
            // The room's chat id is its channel; without it the room joined channel 0 and
            // getCurrentChatId reported no chat. This line set the peer uid from the own
            // account's entry, which the next setPeerUid overwrote anyway.
            data.setChatId(packet.getChatId());
            data.setAccount(packet.getAccount());
            data.setPeerUid(packet.getPeerUid());
            data.setPeerTimestamps(packet.getPeerTimestamps());
            data.setTimeTag(packet.getTimeTag());
            data.setPeerUid(packet.getPeerUid());
            data.setExtra(packet.getExtra());
            data.setMute(false);
            // Invite data is marked to accept automatically, unlike the incoming and outgoing call
            // paths, which set autoAccept to false.
            data.setAutoAccept(true);
        }
        notifyResult(packet, data);
    }

    private void handleSimpleEvent(AVChatBasePacket packet) {
        notifyResult(packet, null);
    }

    private void handleCallRequest(AVChatCallRequestPacket packet) {
        AVChatCallRequest requestData = (AVChatCallRequest) getRequest(packet);

        // The outgoing record is built before the outcome is known and is stored even when the
        // request failed. It starts as Missed, with the current account first as caller followed
        // by the callees, and acknowledgements later update it.
        AVChatRecordAttachment attachment = new AVChatRecordAttachment();
        attachment.setType(AVChatType.typeOfValue(requestData.getChatType()));
        List<String> ids = new ArrayList<>();
        ids.add(NimClient.getAccount());
        ids.addAll(requestData.getAccounts());
        attachment.setIds(ids);
        attachment.setTime(TimeUtil.now());
        attachment.setState(AVChatRecordState.Missed);

        // A null notify option leaves the record's extension message unset.
        AVChatNotifyOption notifyOption = requestData.getNotifyOption();
        if (notifyOption != null) {
            attachment.setExtendMessage(notifyOption.extendMessage);
        }

        // gen event info
        AVChatDataImpl data = null;
        if (packet.isSuccess()) {
            // When a receipt is required, the receipt is sent and the request completes with null
            // data. The record then keeps the local time and a zero channel.
            if (requestData.needsReceipt()) {
                AVChatRequestReceipt receipt = new AVChatRequestReceipt(packet.getChatId());
                RequestSender.getInstance().send(receipt);
            } else {
                data = new AVChatDataImpl();
                data.setTimeTag(packet.getTimeTag());
                data.setPeerUid(packet.getPeerUid());
                data.setChatId(packet.getChatId());
                data.setCustomInfo(packet.getCustomInfo());
                data.setAccount(packet.getAccount());
                data.setMembers(packet.getMembers());
                data.setPeerTimestamps(packet.getPeerTimestamps());
                data.setSessionId(packet.getSessionId());
                data.setMute(false);
                data.setAutoAccept(false);

                // On a plain success the record takes the server timetag and chat id, which lets
                // later acknowledgements and hang-ups find it by channel.
                attachment.setTime(packet.getTimeTag());
                attachment.setChannel(packet.getChatId());
            }
        }

        notifyResult(packet, data);

        AVChatHelper.insertRecordMessage(attachment, false);
    }

    private void handleOfflineCall(AVChatCallPacket packet) {
        // Event data is built for every incoming call, but only an online call reaches the call
        // manager. The record below is stored in both cases.
        AVChatDataImpl eventInfo = new AVChatDataImpl();
        eventInfo.setTimeTag(packet.getTimeTag());
        eventInfo.setChatType(AVChatType.typeOfValue(packet.getChatType()));
        eventInfo.setChatId(packet.getChatId());
        eventInfo.setAccount(packet.getAccount());
        eventInfo.setPeerUid(packet.getPeerUid());
        eventInfo.setCustomInfo(packet.getCustomInfo());
        eventInfo.setMembers(packet.getMembers());
        eventInfo.setSessionId(packet.getSessionId());
        eventInfo.setNotifyOption(packet.getNotifyOption());
        // accept2 maps the chat's uids to accounts from these; without them it threw.
        eventInfo.setPeerTimestamps(packet.getPeerTimestamps());
        eventInfo.setMute(true);
        eventInfo.setAutoAccept(false);
        if (!packet.isOffline()) { // 在线的呼叫
            handleIncomingCallInfo(eventInfo);
            NimLogger.info("AVChatResponseHandler", "receive an online incoming call");
        }

        AVChatRecordAttachment attachment = new AVChatRecordAttachment();
        attachment.setState(AVChatRecordState.Missed);
        attachment.setType(AVChatType.typeOfValue(packet.getChatType()));
        attachment.setChannel(packet.getChatId());
        attachment.setTime(packet.getTimeTag());
        // Caller first and current account second, which makes isIncoming true for this record.
        List<String> ids = new ArrayList<>();
        ids.add(packet.getAccount());
        ids.add(NimClient.getAccount());
        attachment.setIds(ids);

        attachment.setExtendMessage(eventInfo.getExtra());

        AVChatHelper.insertRecordMessage(attachment, false);
    }

    private void handleRecordEvent(AVChatRecordPacket packet) {
        AVChatUidList uidList = null;
        if (packet.isSuccess()) {
            // Uids are wrapped only on success; a failed request completes with null.
            uidList = new AVChatUidList(packet.getUids());
        }
        notifyResult(packet, uidList);
    }

    private void handleCalleeAck(AVChatCalleeAckPacket packet) {
        // The event is dispatched before the record lookup, so listeners are told even when no
        // local record exists for the channel.
        AVChatCalleeAckEvent event = new AVChatCalleeAckEvent(packet.isAgreed() ? AVChatEventType.CALLEE_ACK_AGREE : AVChatEventType.CALLEE_ACK_REJECT, new AVChatDataImpl(packet.getChatId(), packet.getAccount(), AVChatType.typeOfValue(packet.getChatType())));
        AVChatEventDispatcher.dispatch(event);

        // 更新呼叫状态
        AVChatRecordAttachment attachment = AVChatRecordDao.queryRecordByChannel(packet.getChatId());
        if (attachment == null) {
            return;
        }

        if (packet.isAgreed()) {
            attachment.setState(AVChatRecordState.Success);
            // The start time comes from the local clock in milliseconds, and hang-up handling
            // later subtracts it from the server timetag.
            attachment.setStartTime(TimeUtil.now());
        } else {
            attachment.setState(AVChatRecordState.Rejected);
        }

        AVChatHelper.insertRecordMessage(attachment, attachment.getState() == AVChatRecordState.Rejected);
    }

    private void handleOnlineAck(AVChatOnlineAckPacket packet) {
        AVChatOnlineAckEvent event = new AVChatOnlineAckEvent(packet.isAgreed() ? AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_AGREE : AVChatEventType.CALLEE_ONLINE_CLIENT_ACK_REJECT,
                new AVChatDataImpl(packet.getChatId(), null, AVChatType.typeOfValue(packet.getChatType()), packet.getTimeTag()), packet.getClientType());
        // Same record update as handleCalleeAck; this event also carries the packet's client type
        // and timetag.
        AVChatEventDispatcher.dispatch(event);

        // 更新呼叫状态
        AVChatRecordAttachment attachment = AVChatRecordDao.queryRecordByChannel(packet.getChatId());
        if (attachment == null) {
            return;
        }

        if (packet.isAgreed()) {
            attachment.setState(AVChatRecordState.Success);
            attachment.setStartTime(TimeUtil.now());
        } else {
            attachment.setState(AVChatRecordState.Rejected);
        }

        AVChatHelper.insertRecordMessage(attachment, attachment.getState() == AVChatRecordState.Rejected);
    }

    private void handlePeerHangUp(AVChatHangUpPacket packet) {
        AVChatCommonEvent event = new AVChatCommonEvent(AVChatEventType.PEER_HANG_UP,
                new AVChatDataImpl(packet.getChatId(), packet.getAccount(), AVChatType.UNKNOWN, packet.getTimeTag()));

        AVChatEventDispatcher.dispatch(event);

        // 更新呼叫状态
        AVChatRecordAttachment attachment = AVChatRecordDao.queryRecordByChannel(packet.getChatId());
        if (attachment == null) {
            return;
        }

        // Only a record with zero duration is rewritten and reported here. A record that already
        // has a duration goes straight to the duration update below.
        if (attachment.getDuration() == 0) {
            if (!attachment.isArchiving() && attachment.getStartTime() > 0) {
                // Duration is in whole seconds. For example, a start time of 1000 and a hang-up
                // timetag of 61500 give (61500 - 1000) / 1000 = 60. Archiving records and calls
                // that never started keep 0.
                int duration = (int) ((packet.getTimeTag() - attachment.getStartTime()) / 1000);
                attachment.setDuration(duration);
            }

            // The record is stored and the missed-call helper is called whatever the state, so
            // answered calls pass through here too.
            AVChatHelper.insertRecordMessage(attachment, false);

            AVChatHelper.notifyMissedCall(attachment);
        }

        // Every record that is not Missed has its duration updated, whether or not the block above
        // ran.
        if (attachment.getState() != AVChatRecordState.Missed) {
            AVChatHelper.updateRecordDuration(attachment);
        }
    }

    private void handleControlNotify(AVChatControlPacket packet) {
        // Control commands carry no chat type, so the event data uses UNKNOWN.
        AVChatControlEvent event = new AVChatControlEvent(AVChatEventType.CONTROL_NOTIFICATION,
                new AVChatDataImpl(packet.getChatId(), packet.getAccount(), AVChatType.UNKNOWN), packet.getControlCommand());

        AVChatEventDispatcher.dispatch(event);
    }

    private void handleIncomingCallInfo(AVChatDataImpl data) {
        if (data == null) {
            NimLogger.error("AVChatResponseHandler", "receive a incoming call but info is null");
            return;
        }
        AVChatManagerImpl.InstanceHolder.INSTANCE.postIncomingCall(data);
    }
}
