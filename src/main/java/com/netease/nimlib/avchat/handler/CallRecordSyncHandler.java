/*
 * Handles a batch of call records received for sync; a failed response is ignored. Each record's
 * JSON under property 10 is parsed into an attachment and stored. Missed calls also refresh the
 * message whose id is the channel and trigger a missed-call notification. The ids under property
 * 12 are then sent back together in one id-list request.
 */
package com.netease.nimlib.avchat.handler;

import com.netease.nimlib.avchat.AVChatHelper;
import com.netease.nimlib.avchat.AVChatRecordAttachment;
import com.netease.nimlib.avchat.protocol.response.impl.CallRecordListPacket;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.option.SendOption;
import com.netease.nimlib.biz.request.general.IdListRequest;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.notifier.MessageNotifier;
import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.avchat.constant.AVChatRecordState;
import com.netease.nimlib.session.MessageDao;
import com.netease.nimlib.session.MessageRecord;

import java.util.ArrayList;
import java.util.List;

public class CallRecordSyncHandler extends ResponseHandler {

    @Override
    public void handle(Response packet) {
        if (!packet.isSuccess()) {
            return;
        }
        CallRecordListPacket callRecordListPacket = (CallRecordListPacket) packet;

        List<Long> packetRequests = new ArrayList<>(callRecordListPacket.getRecords().size());
        for (PropertyMap record : callRecordListPacket.getRecords()) {
            String jsonString = record.getString(10);
            // Property 10 holds the non-send JSON that toPacket also writes, so state_local
            // restores the exact state. A record that does not parse is skipped, and its id is
            // left out of the reply.
            AVChatRecordAttachment attachment = AVChatRecordAttachment.parseFromJsonString(jsonString);
            if (attachment == null) {
                continue;
            }

            AVChatHelper.insertRecordMessage(attachment, attachment.getState() != AVChatRecordState.Missed);
            if (attachment.getState() == AVChatRecordState.Missed) {
                // The stored message is looked up by the channel as a string, and only an existing
                // message is reported as changed.
                MessageRecord session = (MessageRecord) MessageDao.queryMessage(String.valueOf(attachment.getChannel()));
                if (session != null) {
                    ArrayList<MessageRecord> sessions = new ArrayList<>();
                    sessions.add(session);
                    MessageNotifier.notifyMessagesChanged(sessions);
                }

                AVChatHelper.notifyMissedCall(attachment);
            }

            long requestId = record.getLong(12);
            packetRequests.add(requestId);
        }

        // Nothing is sent when no record parsed; otherwise all collected ids go in one request.
        if (!packetRequests.isEmpty()) {
            IdListRequest sync = new IdListRequest();
            sync.setServiceId((byte) 0x9);
            sync.setCommandId((byte) 0xb);
            sync.setIds(packetRequests);
            RequestSender.getInstance().send(sync, SendOption.DEFAULT);
        }
    }
}
