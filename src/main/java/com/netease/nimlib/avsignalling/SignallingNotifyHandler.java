/*
 * Decodes signalling pushes into app events. handle switches on the push's command id, turns each
 * PropertyMap item into an event and publishes it on the matching static ObserverList of
 * SignallingServiceObserverImpl. Online and other-client-ack items go out one at a time as they
 * are read, while offline and channel-list items are gathered and published as one list per push.
 * toEvent picks the event class from the item's event type, pushConfig reads an invite's optional
 * push settings, and members parses the JSON member list carried by member-update and channel-list
 * items.
 */
package com.netease.nimlib.avsignalling;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.push.packet.property.PropertyMap;
import com.netease.nimlib.sdk.avsignalling.constant.InviteAckStatus;
import com.netease.nimlib.sdk.avsignalling.event.CanceledInviteEvent;
import com.netease.nimlib.sdk.avsignalling.event.ChannelCommonEvent;
import com.netease.nimlib.sdk.avsignalling.event.InviteAckEvent;
import com.netease.nimlib.sdk.avsignalling.event.InvitedEvent;
import com.netease.nimlib.sdk.avsignalling.event.MemberUpdateEvent;
import com.netease.nimlib.sdk.avsignalling.event.SignallingEvent;
import com.netease.nimlib.sdk.avsignalling.event.SyncChannelListEvent;
import com.netease.nimlib.sdk.avsignalling.model.MemberInfo;
import com.netease.nimlib.sdk.avsignalling.model.SignallingPushConfig;
import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns each signalling push into the events of its kind and hands them to the observers of
 * that kind (SignallingServiceObserverImpl).
 */
public class SignallingNotifyHandler extends ResponseHandler {
    private static final String TAG = "SignallingNotifyHandler";

    @Override
    public void handle(Response response) {
        // The cast assumes this handler is registered only for SignallingNotify; any other
        // Response class throws ClassCastException here, which the JSONException catch below does
        // not cover.
        SignallingNotify notify = (SignallingNotify) response;
        try {
            // A command id that matches no case is dropped without an event or a log line.
            switch (notify.getCommandId()) {
                case SignallingNotify.ONLINE:
                    for (PropertyMap item : notify.getItems()) {
                        ChannelCommonEvent event = toEvent(item);
                        // toEvent returns null for event types other than invite, cancel, accept
                        // and reject, so those items are skipped instead of reaching observers.
                        if (event != null) {
                            SignallingServiceObserverImpl.ONLINE.notifyObservers(event);
                        }
                    }
                    break;
                case SignallingNotify.OFFLINE:
                    // The offline observers get exactly one list per push, even when it is empty
                    // because no item was an invite-type event.
                    ArrayList<ChannelCommonEvent> events = new ArrayList<>();
                    for (PropertyMap item : notify.getItems()) {
                        ChannelCommonEvent event = toEvent(item);
                        if (event != null) {
                            events.add(event);
                        }
                    }
                    SignallingServiceObserverImpl.OFFLINE.notifyObservers(events);
                    break;
                case SignallingNotify.OTHER_CLIENT_INVITE_ACK:
                    for (PropertyMap item : notify.getItems()) {
                        ChannelCommonEvent event = toEvent(item);
                        // The instanceof check also filters out InvitedEvent, CanceledInviteEvent
                        // and null, so only accept or reject acks reach this list.
                        if (event instanceof InviteAckEvent) {
                            SignallingServiceObserverImpl.OTHER_CLIENT_INVITE_ACK.notifyObservers((InviteAckEvent) event);
                        }
                    }
                    break;
                case SignallingNotify.MEMBER_UPDATE:
                    for (PropertyMap item : notify.getItems()) {
                        // Each item is published as soon as it is built, so a bad member list in
                        // the third item leaves the first two delivered and drops the rest of the
                        // push.
                        SignallingServiceObserverImpl.MEMBER_UPDATE.notifyObservers(
                                new MemberUpdateEvent(new ChannelInfo(item), members(item)));
                    }
                    break;
                case SignallingNotify.SYNC_CHANNEL_LIST:
                    ArrayList<SyncChannelListEvent> channels = new ArrayList<>();
                    for (PropertyMap item : notify.getItems()) {
                        channels.add(new SyncChannelListEvent(new ChannelInfo(item), members(item)));
                    }
                    // The list is published only after every item has parsed, so a single bad
                    // member list means observers get no channel-list event for this push at all.
                    SignallingServiceObserverImpl.SYNC_CHANNEL_LIST.notifyObservers(channels);
                    break;
            }
        } catch (JSONException e) {
            // The exception is logged and not rethrown, so the dispatcher treats the push as
            // handled.
            NimLogger.error(TAG, "bad member list in push " + notify.getCommandId() + ": " + e);
        }
    }

    /**
     * The invite, cancelled invite or invite ack that the item describes; null for another
     * event type.
     */
    private static ChannelCommonEvent toEvent(PropertyMap item) {
        // to and requestId are read once here and passed to every event kind, so each event
        // carries them whatever its type.
        SignallingEvent common = new SignallingEventImpl(item);
        String to = item.getString(SignallingNotify.TO);
        String requestId = item.getString(SignallingNotify.REQUEST_ID);
        switch (common.getEventType()) {
            case INVITE:
                return new InvitedEvent(common, to, requestId, pushConfig(item));
            case CANCEL_INVITE:
                return new CanceledInviteEvent(common, to, requestId);
            case ACCEPT:
                return new InviteAckEvent(common, to, requestId, InviteAckStatus.ACCEPT);
            case REJECT:
                return new InviteAckEvent(common, to, requestId, InviteAckStatus.REJECT);
            default:
                NimLogger.warn(TAG, "event " + common.getEventType() + " is not an invite");
                return null;
        }
    }

    /**
     * Returns null when the item has no NEED_PUSH field. Otherwise push is enabled only for the
     * exact string "1"; for example, "0" gives a disabled config that still carries the title, the
     * content and the payload.
     */
    private static SignallingPushConfig pushConfig(PropertyMap item) {
        String needPush = item.getString(SignallingNotify.NEED_PUSH);
        if (needPush == null) {
            return null;
        }
        // The payload is copied key by key into a LinkedHashMap in the order the JSON keys
        // iterate; it stays null when JsonMapParser.parse returns null.
        JSONObject json = JsonMapParser.parse(item.getString(SignallingNotify.PUSH_PAYLOAD));
        Map<String, Object> payload = null;
        if (json != null) {
            payload = new LinkedHashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                payload.put(key, json.opt(key));
            }
        }
        return new SignallingPushConfig("1".equals(needPush), item.getString(SignallingNotify.PUSH_TITLE),
                item.getString(SignallingNotify.PUSH_CONTENT), payload);
    }

    /**
     * Returns an empty list when the item has no MEMBERS field. getJSONObject throws JSONException
     * for an element that is not an object, and handle's catch ends the whole push.
     */
    private static ArrayList<MemberInfo> members(PropertyMap item) throws JSONException {
        ArrayList<MemberInfo> members = new ArrayList<>();
        String json = item.getString(SignallingNotify.MEMBERS);
        if (json != null) {
            JSONArray array = JsonMapParser.parseArray(json);
            for (int i = 0; i < array.length(); i++) {
                members.add(new MemberInfo(array.getJSONObject(i)));
            }
        }
        return members;
    }
}
