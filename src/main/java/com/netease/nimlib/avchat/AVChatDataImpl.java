/*
 * Mutable data holder for one audio/video call. It stores the chat id, peer account, call type and
 * time tag given at construction, plus members, peer timestamps, session id, channel name and
 * notify option, which are filled in later through setters. The notify option backs getExtra and
 * getPushSound: getExtra prefers a directly set extra and falls back to the option's extend
 * message, and getPushSound reads the option's sound. Lists and maps are kept as the references
 * passed in.
 */
package com.netease.nimlib.avchat;

import android.text.TextUtils;

import com.netease.nimlib.sdk.avchat.constant.AVChatType;
import com.netease.nimlib.sdk.avchat.model.AVChatData;
import com.netease.nimlib.sdk.avchat.model.AVChatNotifyOption;

import java.util.List;
import java.util.Map;

public class AVChatDataImpl implements AVChatData {

    private long chatId;

    private String account;

    private AVChatType chatType;

    private long timeTag;

    private long peerUid;

    private String sessionId;

    private String extra;

    private String customInfo;

    private boolean autoAccept;

    private boolean mute;

    private String channelName;

    private List<String> members;

    /**
     * Peer key to timestamp map; null until setPeerTimestamps is called, and getPeerTimestamps
     * returns the same instance.
     */
    private Map<String, Long> peerTimestamps;

    /**
     * Read only by getExtra and getPushSound; there is no getter for the option itself.
     */
    private AVChatNotifyOption notifyOption;

    /**
     * Yields chat id 0, a null account and the UNKNOWN type, and through the chained constructors
     * the current time becomes the time tag.
     */
    public AVChatDataImpl() {
        this(0, null, AVChatType.UNKNOWN);
    }

    /**
     * Chains to the full constructor with System.currentTimeMillis() as the time tag.
     */
    public AVChatDataImpl(long chatId, String account, AVChatType type) {
        this(chatId, account, type, System.currentTimeMillis());
    }

    public AVChatDataImpl(long chatId, String account, AVChatType type, long timeTag) {
        this.chatId = chatId;
        this.account = account;
        this.chatType = type;
        this.timeTag = timeTag;
        // mute and autoAccept start false on every constructor path and change only through their
        // setters.
        this.mute = false;
        this.autoAccept = false;
    }

    @Override
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public AVChatType getChatType() {
        return chatType;
    }

    public void setChatType(AVChatType chatType) {
        this.chatType = chatType;
    }

    @Override
    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    @Override
    public long getTimeTag() {
        return timeTag;
    }

    public void setTimeTag(long timeTag) {
        this.timeTag = timeTag;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public long getPeerUid() {
        return peerUid;
    }

    public void setPeerUid(long peerUid) {
        this.peerUid = peerUid;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Map<String, Long> getPeerTimestamps() {
        return peerTimestamps;
    }

    public void setPeerTimestamps(Map<String, Long> peerTimestamps) {
        this.peerTimestamps = peerTimestamps;
    }

    public void setNotifyOption(AVChatNotifyOption notifyOption) {
        this.notifyOption = notifyOption;
    }

    public void setCustomInfo(String info) {
        this.customInfo = info;
    }

    public String getCustomInfo() {
        return customInfo;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public boolean isMute() {
        return mute;
    }

    public void setAutoAccept(boolean autoAccept) {
        this.autoAccept = autoAccept;
    }

    public boolean isAutoAccept() {
        return autoAccept;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as missing. For example, with extra null and an
     * option whose extendMessage is "hi", the result is "hi". With no option, the result is null.
     */
    @Override
    public String getExtra() {
        if (!TextUtils.isEmpty(extra)) {
            return extra;
        } else if (notifyOption == null) {
            return null;
        } else {
            return notifyOption.extendMessage;
        }
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String getPushSound() {
        // Returns null when no notify option has been set; otherwise it returns the option's
        // pushSound, which may itself be null.
        if (notifyOption == null) {
            return null;
        }

        return notifyOption.pushSound;
    }

    /**
     * Prints only the account, call type, chat id (labelled channelId), time tag and peer uid;
     * members, session and extras are left out.
     */
    @Override
    public String toString() {
        return "AVChatData{" +
                "account='" + account + '\'' +
                ", callType=" + chatType +
                ", channelId=" + chatId +
                ", timeTag=" + timeTag +
                ", peerUid=" + peerUid +
                '}';
    }
}
