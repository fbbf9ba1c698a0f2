package com.netease.nimlib.rts.biz.protocol.inbound.response;

import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.rts.SessionInfo;
import com.netease.nimlib.rts.protocol.packet.response.model.TunnelInfo;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A session as the server describes it to this client: the channel id, the peer's account (null
 * but in an incoming session), the tunnel types, this client's uid (kept as ackTime), each member's
 * account and uid, the tunnels' infos (type, server addresses, token, config), the invitees to keep
 * calling, the session tag, the caller's extra and the time tag.
 */
@ResponseID(service = RTSServiceImpl.SERVICE_ID, command = {RTSServiceImpl.CMD_CREATE})
public class CreateSessionResponse extends Response {
    private SessionInfo sessionInfo;

    @Override
    public void unpackBody(Unpack unpack) {
        SessionInfo info = new SessionInfo();
        info.setChannelId(unpack.popLong());
        info.setAccount(unpack.popString());
        List<RTSTunnelType> types = new ArrayList<>();
        for (int count = unpack.popInt(); count > 0; count--) {
            types.add(RTSTunnelType.typeOfValue(unpack.popInt()));
        }
        info.setTunnelTypes(types);
        info.setAckTime(unpack.popLong());
        Map<String, Long> uids = new HashMap<>();
        for (int count = unpack.popInt(); count > 0; count--) {
            uids.put(unpack.popString(), unpack.popLong());
        }
        info.setUserTimestamps(uids);
        List<TunnelInfo> tunnels = new ArrayList<>();
        for (int count = unpack.popInt(); count > 0; count--) {
            RTSTunnelType type = RTSTunnelType.typeOfValue(unpack.popInt());
            tunnels.add(new TunnelInfo(type, popStrings(unpack), unpack.popString(), unpack.popString()));
        }
        info.addTunnelInfos(tunnels);
        info.setInviteeAccounts(popStrings(unpack));
        info.setSessionTag(unpack.popString());
        info.setExtra(unpack.popString());
        info.setTimeTag(unpack.popLong());
        sessionInfo = info;
    }

    /**
     * A count, then each string.
     */
    static List<String> popStrings(Unpack unpack) {
        List<String> strings = new ArrayList<>();
        for (int count = unpack.popInt(); count > 0; count--) {
            strings.add(unpack.popString());
        }
        return strings;
    }

    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }
}
