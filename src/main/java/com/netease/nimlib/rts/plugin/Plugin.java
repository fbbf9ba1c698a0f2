/*
 * Gives the plugin host two maps: one pairs the RTS service and observer interfaces with their
 * implementation classes, and one routes eleven RTS response types to a shared RtsResponseHandler.
 * Both maps are built anew on each call. Attachment parsing returns nothing, and the lifecycle
 * hooks do no work.
 */
package com.netease.nimlib.rts.plugin;

import android.content.Context;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.plugin.IPlugin;
import com.netease.nimlib.rts.RTSObserver;
import com.netease.nimlib.rts.RTSService;
import com.netease.nimlib.rts.biz.handler.impl.RtsResponseHandler;
import com.netease.nimlib.rts.biz.protocol.inbound.response.AckResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.CloseSessionResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.ControlNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.ControlResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.CreateSessionResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.JoinSessionResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.KeepNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.OnlineSyncResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.SessionAckNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.SessionCloseNotifyResponse;
import com.netease.nimlib.rts.biz.protocol.inbound.response.SessionNotifyResponse;
import com.netease.nimlib.rts.service.impl.RTSObserverImpl;
import com.netease.nimlib.rts.service.impl.RTSServiceImpl;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * RTS plugin that registers the RTS service and observer implementations and a single response
 * handler for RTS protocol responses.
 */
public class Plugin implements IPlugin {

    @Override
    public Map<Class<?>, Class<? extends AbstractService>> getServices() {
        // Sized for the service and its observer.
        Map<Class<?>, Class<? extends AbstractService>> services = new HashMap<>(2);
        // Each key is a public interface and each value is the class that implements it.
        services.put(RTSService.class, RTSServiceImpl.class);
        services.put(RTSObserver.class, RTSObserverImpl.class);
        return services;
    }

    @Override
    public Map<Class<? extends Response>, ResponseHandler> getResponseHandlers() {
        // Each call builds a new map and a new handler, so separate calls do not share handler
        // instances.
        Map<Class<? extends Response>, ResponseHandler> netServiceCaches = new HashMap<>();
        // This one instance handles every response type registered below.
        RtsResponseHandler serviceCache = new RtsResponseHandler();
        netServiceCaches.put(CreateSessionResponse.class, serviceCache);
        netServiceCaches.put(JoinSessionResponse.class, serviceCache);
        netServiceCaches.put(SessionNotifyResponse.class, serviceCache);
        netServiceCaches.put(SessionAckNotifyResponse.class, serviceCache);
        netServiceCaches.put(AckResponse.class, serviceCache);
        netServiceCaches.put(SessionCloseNotifyResponse.class, serviceCache);
        netServiceCaches.put(CloseSessionResponse.class, serviceCache);
        netServiceCaches.put(ControlResponse.class, serviceCache);
        netServiceCaches.put(ControlNotifyResponse.class, serviceCache);
        netServiceCaches.put(KeepNotifyResponse.class, serviceCache);
        netServiceCaches.put(OnlineSyncResponse.class, serviceCache);
        return netServiceCaches;
    }

    @Override
    public MsgAttachment parseAttachment(int attachType, JSONObject data) {
        // Returns null for every attachType, so this plugin supplies no attachment parsing.
        return null;
    }

    /**
     * The init, start and stop lifecycle hooks all do nothing.
     */
    @Override
    public void onInit(Context context) {}

    @Override
    public void onStart(Context context) {}

    @Override
    public void onStop(Context context) {}
}
