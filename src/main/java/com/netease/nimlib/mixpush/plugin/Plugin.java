/*
 * Registers the mix push module with the SDK plugin system. getServices maps the public
 * MixPushService interface to MixPushServiceImpl, and the plugin handles no responses or
 * attachments. onInit adds MixPushInteract as the IMixPushInteract implementation, then loads mix
 * push configuration from the NimClient options. onStart initializes push through MixPushManager,
 * and onStop does nothing.
 */
package com.netease.nimlib.mixpush.plugin;

import android.content.Context;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.mixpush.MixPushConfigManager;
import com.netease.nimlib.mixpush.MixPushManager;
import com.netease.nimlib.mixpush.impl.MixPushServiceImpl;
import com.netease.nimlib.plugin.IPlugin;
import com.netease.nimlib.plugin.PluginEntry;
import com.netease.nimlib.plugin.interact.IMixPushInteract;
import com.netease.nimlib.plugin.interact.PluginInteractManager;
import com.netease.nimlib.sdk.mixpush.MixPushService;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.AbstractService;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * SDK插件化(plugin)，推送插件
 */

@PluginEntry
public class Plugin implements IPlugin {
    @Override
    public Map<Class<?>, Class<? extends AbstractService>> getServices() {
        // 返回 业务接口->实现类  的映射表，key值为service接口类，value值为实现类
        Map<Class<?>, Class<? extends AbstractService>> map = new HashMap<>(1);
        // The single entry binds the interface callers request to the class that implements it.
        map.put(MixPushService.class, MixPushServiceImpl.class); //用户接口MixPushService, 实现类MixPushServiceImpl
        return map;
    }

    /**
     * This plugin handles no responses; an empty map is returned, never null.
     */
    @Override
    public Map<Class<? extends Response>, ResponseHandler> getResponseHandlers() {
        // 返回 消息类->消息处理 的映射表，key为消息类，value为对应的处理类
        return new HashMap<>();
    }

    @Override
    public void onInit(Context context) {
        PluginInteractManager.getInstance().add(IMixPushInteract.class, MixPushInteract.class);
        NimLogger.logPlugin("PluginInteractManager add MixPushInteract");
        // Runs after the interact registration, so MixPushInteract is added before the config is
        // loaded.
        initConfig(context);
    }

    @Override
    public MsgAttachment parseAttachment(int i, JSONObject jsonObject) {
        // No attachment types are parsed here; null comes back for every type and JSON object.
        return null;
    }

    /**
     * 初始化推送配置
     */
    public void initConfig(Context context) {
        // The config comes from NimClient.getOptions(); the context argument is not used.
        MixPushConfigManager.init(NimClient.getOptions().mixPushConfig);
    }

    /**
     * 初始化推送服务
     */
    @Override
    public void onStart(Context context) {
        // The context argument is not passed on; initialization relies only on MixPushManager.
        MixPushManager.initPush();
    }

    @Override
    public void onStop(Context context) {
    }
}
