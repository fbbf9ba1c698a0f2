package com.netease.nimlib.plugin;

import android.content.Context;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.AbstractService;

import org.json.JSONObject;

import java.util.Map;

/**
 * A part of the SDK that the core loads at NIMClient.init (PluginManager names each plugin
 * class): its services go behind NIMClient.getService, its Response classes and their handlers
 * to RequestDispatcher, then onInit and onStart run; onStop runs when the login ends for good
 * (kicked out or refused).
 */
public interface IPlugin {
    void onInit(Context context);

    void onStart(Context context);

    void onStop(Context context);

    /**
     * Service interface to implementation class.
     */
    Map<Class<?>, Class<? extends AbstractService>> getServices();

    MsgAttachment parseAttachment(int type, JSONObject json);

    /**
     * Each Response class (with its @ResponseID) to its handler; null for none.
     */
    Map<Class<? extends Response>, ResponseHandler> getResponseHandlers();
}
