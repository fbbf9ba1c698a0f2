/*
 * Registers this plugin with the host SDK. Its three lifecycle hooks do nothing, and it parses no
 * attachments. It binds one service interface to its implementation class and names the handler
 * for each of five response and notify classes. Both maps are built fresh on every call, so each
 * call to getResponseHandlers creates new handler instances.
 */
package com.netease.nimlib.ysf.plugin;

import android.content.Context;

import com.netease.nimlib.plugin.IPlugin;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.ysf.YsfService;
import com.netease.nimlib.service.AbstractService;
import com.netease.nimlib.ysf.handler.YsfLeaveSessionHandler;
import com.netease.nimlib.ysf.handler.YsfMsgReplyHandler;
import com.netease.nimlib.ysf.handler.YsfSessionEndHandler;
import com.netease.nimlib.ysf.handler.YsfSyncHandler;
import com.netease.nimlib.ysf.response.YsfLeaveSessionResponse;
import com.netease.nimlib.ysf.response.YsfMsgReplyNotify;
import com.netease.nimlib.ysf.response.YsfMsgReplyResponse;
import com.netease.nimlib.ysf.response.YsfSessionEndNotify;
import com.netease.nimlib.ysf.response.YsfSyncResponse;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Plugin implements IPlugin {

    @Override
    public void onInit(Context context) {

    }

    @Override
    public void onStart(Context context) {

    }

    @Override
    public void onStop(Context context) {

    }

    @Override
    public Map<Class<?>, Class<? extends AbstractService>> getServices() {
        // Capacity 1 matches the single interface-to-implementation binding put below.
        Map<Class<?>, Class<? extends AbstractService>> classClassMap = new HashMap<>(1);
        classClassMap.put(YsfService.class, YsfServiceImpl.class);
        return classClassMap;
    }

    @Override
    public MsgAttachment parseAttachment(int type, JSONObject json) {
        // Returning null for every type and payload means this plugin adds no attachment parsing.
        return null;
    }

    @Override
    public Map<Class<? extends Response>, ResponseHandler> getResponseHandlers() {
        // Keyed by the concrete response class, so each class maps to exactly one handler. A
        // second put for the same class would replace the earlier handler.
        Map<Class<? extends Response>, ResponseHandler> resultMap = new HashMap<>();

        resultMap.put(YsfSyncResponse.class, new YsfSyncHandler());
        // one handler serves both reply message types
        YsfMsgReplyHandler ysfMsgReply = new YsfMsgReplyHandler();
        resultMap.put(YsfMsgReplyResponse.class, ysfMsgReply);
        resultMap.put(YsfMsgReplyNotify.class, ysfMsgReply);
        resultMap.put(YsfLeaveSessionResponse.class, new YsfLeaveSessionHandler());
        resultMap.put(YsfSessionEndNotify.class, new YsfSessionEndHandler());
        return resultMap;
    }
}
