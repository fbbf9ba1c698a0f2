package com.netease.nimlib.session;

import com.netease.nimlib.avchat.AVChatRecordAttachment;
import com.netease.nimlib.plugin.PluginManager;
import com.netease.nimlib.sdk.avchat.model.AVChatAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

/**
 * A message of a session: who sent it when, its type and its attachment, kept as the JSON it
 * arrived with until it is read.
 */
public class MessageImpl implements MessageRecord {
    /** the type of a call record message */
    static final int TYPE_AVCHAT = 7;

    private final String uuid;
    private final String sessionId;
    private final int sessionType;
    private final String fromAccount;
    private final int msgType;
    private final long time;
    private final boolean unread;
    private String rawAttachment;
    private MsgAttachment attachment;

    MessageImpl(String uuid, String sessionId, int sessionType, String fromAccount, int msgType, long time,
                boolean unread, String rawAttachment) {
        this.uuid = uuid;
        this.sessionId = sessionId;
        this.sessionType = sessionType;
        this.fromAccount = fromAccount;
        this.msgType = msgType;
        this.time = time;
        this.unread = unread;
        this.rawAttachment = rawAttachment;
    }

    public String getUuid() {
        return uuid;
    }

    /** the peer of a one-to-one session */
    public String getSessionId() {
        return sessionId;
    }

    /** 0 for a one-to-one session */
    public int getSessionType() {
        return sessionType;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    int getMsgType() {
        return msgType;
    }

    public long getTime() {
        return time;
    }

    boolean isUnread() {
        return unread;
    }

    public void setRawAttachment(String rawAttachment) {
        this.rawAttachment = rawAttachment;
    }

    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }

    /**
     * The attachment, parsed from its JSON on first read: a call record's here, any other by the
     * plugins.
     */
    public MsgAttachment getAttachment() {
        if (attachment == null && rawAttachment != null) {
            attachment = msgType == TYPE_AVCHAT ? AVChatRecordAttachment.parseFromJsonString(rawAttachment)
                    : PluginManager.parseAttachment(msgType, rawAttachment);
        }
        return attachment;
    }

    /** The attachment's JSON as it is stored. */
    String getAttachString() {
        if (rawAttachment == null && attachment instanceof AVChatAttachment) {
            return ((AVChatAttachment) attachment).toJson(false);
        }
        return rawAttachment;
    }
}
