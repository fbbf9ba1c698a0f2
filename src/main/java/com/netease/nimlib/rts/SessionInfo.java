/*
 * Holds the data of one RTS session: account, tunnel types, channel id, per-tunnel info, timing
 * values and extra text, and implements RTSData so it can be handed to observers directly. The
 * shorter constructors chain into the four-argument one, which sets the tunnel types to null and
 * the time tag to the current time in milliseconds when they are not given. Tunnel info is kept in
 * a map by tunnel type, and the extra text comes from the notify option whenever one is set.
 */
package com.netease.nimlib.rts;

import android.text.TextUtils;

import com.netease.nimlib.rts.protocol.packet.response.model.TunnelInfo;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;
import com.netease.nimlib.sdk.rts.model.RTSData;
import com.netease.nimlib.sdk.rts.model.RTSNotifyOption;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionInfo implements RTSData {

    /**
     * RTSManagerImpl.addSession sets this to the local UUID for incoming sessions; it is separate
     * from the channel id.
     */
    private String localSessionId;
    private String account;
    private long timeTag;
    private List<RTSTunnelType> tunnelTypes;
    private List<String> inviteeAccounts;
    /**
     * Created lazily by addTunnelInfos and null until some info arrives, so getTunnelInfo returns
     * null before then.
     */
    private Map<RTSTunnelType, TunnelInfo> tunnelInfos;
    private long channelId;
    private long ackTime;
    private String sessionTag;
    private String extra;
    private Map<String, Long> userTimestamps;
    private boolean ready;
    private RTSNotifyOption notifyOption;

    public SessionInfo() {
    }

    /**
     * The tunnel types stay null and the time tag is taken from the current clock.
     */
    public SessionInfo(long channelId, String account) {
        this(channelId, account, null);
    }

    public SessionInfo(long channelId, String account, List<RTSTunnelType> tunnelTypes) {
        this(channelId, account, tunnelTypes, System.currentTimeMillis());
    }

    public SessionInfo(long channelId, String account, List<RTSTunnelType> tunnelTypes, long timeTag) {
        this.channelId = channelId;
        this.account = account;
        this.tunnelTypes = tunnelTypes;
        this.timeTag = timeTag;
    }

    @Override
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    @Override
    public List<RTSTunnelType> getTunnelTypes() {
        return tunnelTypes;
    }

    public void setTunnelTypes(List<RTSTunnelType> tunnelTypes) {
        this.tunnelTypes = tunnelTypes;
    }

    @Override
    public long getChannelId() {
        return channelId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    @Override
    public String getLocalSessionId() {
        return localSessionId;
    }

    public void setLocalSessionId(String localSessionId) {
        this.localSessionId = localSessionId;
    }

    /**
     * Returns null when no info has been added, or when none exists for the type.
     */
    public TunnelInfo getTunnelInfo(RTSTunnelType type) {
        if (tunnelInfos != null && tunnelInfos.containsKey(type)) {
            return tunnelInfos.get(type);
        }
        return null;
    }

    /**
     * Each info is stored under its own tunnel type, so a later info for the same type replaces
     * the earlier one. A null or empty list leaves the map untouched and, if it does not exist
     * yet, uncreated.
     */
    public void addTunnelInfos(List<TunnelInfo> infos) {
        if (infos == null || infos.isEmpty()) {
            return;
        }

        if (tunnelInfos == null) {
            tunnelInfos = new HashMap<>(3);
        }

        for (TunnelInfo info : infos) {
            tunnelInfos.put(info.getTunnelType(), info);
        }
    }

    @Override
    public long getTimeTag() {
        return timeTag;
    }

    public void setTimeTag(long timeTag) {
        this.timeTag = timeTag;
    }

    public List<String> getInviteeAccounts() {
        return inviteeAccounts;
    }

    public void setInviteeAccounts(List<String> inviteeAccounts) {
        this.inviteeAccounts = inviteeAccounts;
    }

    public long getAckTime() {
        return ackTime;
    }

    public void setAckTime(long ackTime) {
        this.ackTime = ackTime;
    }

    public Map<String, Long> getUserTimestamps() {
        return userTimestamps;
    }

    public void setUserTimestamps(Map<String, Long> accountTimestamps) {
        this.userTimestamps = accountTimestamps;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public String getSessionTag() {
        return sessionTag;
    }

    public void setSessionTag(String sessionTag) {
        this.sessionTag = sessionTag;
    }

    public void setNotifyOption(RTSNotifyOption notifyOption) {
        this.notifyOption = notifyOption;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * A set notify option wins even when its extendMessage is null. Otherwise extra is returned,
     * with an empty extra turned into null: no option and extra "" gives null.
     */
    @Override
    public String getExtra() {
        if (notifyOption != null) {
            return notifyOption.extendMessage;
        } else if (!TextUtils.isEmpty(extra)) {
            return extra;
        }
        return null;
    }
}
