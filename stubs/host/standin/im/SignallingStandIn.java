package standin.im;

import com.netease.nimlib.avsignalling.SignallingNotify;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.property.PropertyMap;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the signalling part of the IM server (service 15, pushes only: the SDK sends no
 * signalling requests). It keeps channels with their members and the invites of accounts that
 * were offline, and plays the peers a test names: they create and join channels, invite, and
 * answer invites on another client of an account. Each notification goes to the accounts
 * concerned through ImServerStandIn.push, built from this state.
 */
public class SignallingStandIn {
    private static final long CHANNEL_LIFE = 2 * 60 * 60 * 1000L;

    private final ImServerStandIn server;
    private final Map<String, PropertyMap> channels = new ConcurrentHashMap<>();
    /** per channel: account to its member object (keys "1" to "4", as MemberInfo reads) */
    private final Map<String, Map<String, JSONObject>> members = new ConcurrentHashMap<>();
    /** per account: the invites it was offline for, kept until it answers them */
    private final Map<String, List<PropertyMap>> offlineInvites = new ConcurrentHashMap<>();

    public SignallingStandIn(ImServerStandIn server) {
        this.server = server;
    }

    /** Peer action: creator opens a channel of type (ChannelType's values); returns its id. */
    public synchronized String createChannel(String creator, int type, String name, String ext) {
        String id = "channel-" + (channels.size() + 1);
        long now = System.currentTimeMillis();
        PropertyMap channel = new PropertyMap();
        channel.put(SignallingNotify.CHANNEL_NAME, name);
        channel.put(SignallingNotify.CHANNEL_ID, id);
        channel.put(SignallingNotify.CHANNEL_TYPE, type);
        channel.put(SignallingNotify.CHANNEL_EXT, ext);
        channel.put(SignallingNotify.CREATE_TIME, now);
        channel.put(SignallingNotify.EXPIRE_TIME, now + CHANNEL_LIFE);
        channel.put(SignallingNotify.CREATOR, creator);
        channel.put(SignallingNotify.CHANNEL_STATUS, 0);
        channels.put(id, channel);
        members.put(id, new LinkedHashMap<String, JSONObject>());
        return id;
    }

    /** The account joins the channel; its other members get the member update. */
    public synchronized void join(String channelId, String account) {
        JSONObject member = new JSONObject(Map.of("1", account, "2", server.uidOf(account),
                "3", System.currentTimeMillis(), "4", channels.get(channelId).getLong(SignallingNotify.EXPIRE_TIME)));
        Map<String, JSONObject> present = members.get(channelId);
        present.put(account, member);
        for (String other : present.keySet()) {
            if (!other.equals(account)) {
                push(other, SignallingNotify.MEMBER_UPDATE, Collections.singletonList(channel(channelId)));
            }
        }
    }

    /**
     * Peer action: from invites to into the channel; pushed at once when to is online, else kept
     * for pushOfflineInvites. A null pushTitle sends no push config.
     */
    public void invite(String channelId, String from, String to, String requestId, String customInfo,
                       String pushTitle, String pushContent, String pushPayload) {
        PropertyMap invite = event(channelId, 3, from, to, requestId, customInfo);
        if (pushTitle != null) {
            invite.put(SignallingNotify.NEED_PUSH, "1");
            invite.put(SignallingNotify.PUSH_TITLE, pushTitle);
            invite.put(SignallingNotify.PUSH_CONTENT, pushContent);
            invite.put(SignallingNotify.PUSH_PAYLOAD, pushPayload);
        }
        if (!push(to, SignallingNotify.ONLINE, Collections.singletonList(invite))) {
            offlineInvites.computeIfAbsent(to, a -> new ArrayList<PropertyMap>()).add(invite);
        }
    }

    /** Pushes the invites kept for the account in one list; false when it is offline. */
    public boolean pushOfflineInvites(String account) {
        List<PropertyMap> invites = offlineInvites.get(account);
        return push(account, SignallingNotify.OFFLINE, invites == null ? new ArrayList<PropertyMap>() : invites);
    }

    /**
     * Peer action: another client of the account accepts or rejects inviter's invite; the
     * account's client here gets the ack.
     */
    public boolean ackOnOtherClient(String account, String channelId, String inviter, String requestId, boolean accept) {
        List<PropertyMap> invites = offlineInvites.get(account);
        if (invites != null) {
            invites.removeIf(i -> requestId.equals(i.getString(SignallingNotify.REQUEST_ID)));
        }
        PropertyMap ack = event(channelId, accept ? 6 : 5, account, inviter, requestId, null);
        return push(account, SignallingNotify.OTHER_CLIENT_INVITE_ACK, Collections.singletonList(ack));
    }

    /** Pushes each channel the account is a member of, with its members. */
    public synchronized boolean syncChannels(String account) {
        List<PropertyMap> list = new ArrayList<>();
        for (String channelId : channels.keySet()) {
            if (members.get(channelId).containsKey(account)) {
                list.add(channel(channelId));
            }
        }
        return push(account, SignallingNotify.SYNC_CHANNEL_LIST, list);
    }

    private PropertyMap channel(String channelId) {
        PropertyMap channel = copy(channels.get(channelId));
        channel.put(SignallingNotify.MEMBERS, new JSONArray(members.get(channelId).values()).toString());
        return channel;
    }

    private PropertyMap event(String channelId, int type, String from, String to, String requestId, String customInfo) {
        PropertyMap event = copy(channels.get(channelId));
        event.put(SignallingNotify.EVENT_TYPE, type);
        event.put(SignallingNotify.FROM, from);
        event.put(SignallingNotify.TO, to);
        event.put(SignallingNotify.REQUEST_ID, requestId);
        event.put(SignallingNotify.CUSTOM_INFO, customInfo);
        event.put(SignallingNotify.TIME, System.currentTimeMillis());
        return event;
    }

    private static PropertyMap copy(PropertyMap from) {
        PropertyMap to = new PropertyMap();
        for (Map.Entry<Integer, String> entry : from.toMap().entrySet()) {
            to.put(entry.getKey(), entry.getValue());
        }
        return to;
    }

    private boolean push(String account, int command, List<PropertyMap> items) {
        Packer body = new Packer().putInt(items.size());
        for (PropertyMap item : items) {
            body.putProperty(item);
        }
        return server.push(account, SignallingNotify.SERVICE_ID, command, body);
    }
}
