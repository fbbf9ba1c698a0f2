/*
 * Keeps static registries, guarded by the class lock: service interfaces to implementation
 * classes, the loaded plugins, and lazily created service instances. load resets them and
 * registers the core's services and handlers. It then instantiates each plugin in PLUGINS that
 * exists, collects its services and handlers, and calls onInit on every plugin before onStart on
 * any. getService creates an implementation on its first request and reuses it afterwards; stop
 * and parseAttachment walk the plugins in list order.
 */
package com.netease.nimlib.plugin;

import android.content.Context;

import com.netease.nimlib.auth.AuthServiceObserverImpl;
import com.netease.nimlib.auth.KickoutHandler;
import com.netease.nimlib.auth.KickoutNotify;
import com.netease.nimlib.auth.LoginResponse;
import com.netease.nimlib.avchat.AVChatObserver;
import com.netease.nimlib.avchat.AVChatService;
import com.netease.nimlib.avchat.AVChatServiceImpl;
import com.netease.nimlib.avchat.event.AVChatObserverImpl;
import com.netease.nimlib.avsignalling.SignallingNotify;
import com.netease.nimlib.avsignalling.SignallingNotifyHandler;
import com.netease.nimlib.avsignalling.SignallingServiceImpl;
import com.netease.nimlib.avsignalling.SignallingServiceObserverImpl;
import com.netease.nimlib.biz.RequestDispatcher;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.document.DMService;
import com.netease.nimlib.document.DMServiceImpl;
import com.netease.nimlib.document.handler.DocumentResponseHandler;
import com.netease.nimlib.document.protocol.response.DocumentResponse;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.push.net.lbs.LbsManager;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.avsignalling.SignallingService;
import com.netease.nimlib.sdk.avsignalling.SignallingServiceObserver;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.service.AbstractService;
import com.netease.nimlib.util.JsonMapParser;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the core's own services and handlers and each plugin that is in the build, and serves
 * NIMClient.getService.
 */
public class PluginManager {
    private static final String TAG = "PluginManager";

    /** The plugins the SDK knows; those missing from the build are skipped. */
    private static final String[] PLUGINS = {
            "com.netease.nimlib.rts.plugin.Plugin",
            "com.netease.nimlib.ysf.plugin.Plugin",
            "com.netease.nimlib.chatroom.plugin.Plugin",
            "com.netease.nimlib.mixpush.plugin.Plugin",
    };

    /**
     * Plugins in PLUGINS order, minus the absent ones; this order decides which plugin parses an
     * attachment first.
     */
    private static final List<IPlugin> plugins = new ArrayList<>();
    private static final Map<Class<?>, Class<? extends AbstractService>> serviceClasses = new HashMap<>();
    /**
     * Instances getService has created, one per interface.
     */
    private static final Map<Class<?>, Object> services = new HashMap<>();

    /**
     * The core's own services and response handlers. AVChat, signalling and documents, which have
     * no plugin, register their services, observers and handlers here.
     */
    private static void registerCore(RequestDispatcher dispatcher) {
        serviceClasses.put(AuthServiceObserver.class, AuthServiceObserverImpl.class);
        dispatcher.register(KickoutNotify.class, new KickoutHandler());
        serviceClasses.put(SignallingService.class, SignallingServiceImpl.class);
        serviceClasses.put(SignallingServiceObserver.class, SignallingServiceObserverImpl.class);
        dispatcher.register(SignallingNotify.class, new SignallingNotifyHandler());
        serviceClasses.put(DMService.class, DMServiceImpl.class);
        dispatcher.register(DocumentResponse.class, new DocumentResponseHandler());
        dispatcher.register(LoginResponse.class, LbsManager.getInstance());
        serviceClasses.put(AVChatService.class, AVChatServiceImpl.class);
        serviceClasses.put(AVChatObserver.class, AVChatObserverImpl.class);
        AVChatServiceImpl.registerResponses(dispatcher);
    }

    /**
     * Registers the services and handlers, then runs each plugin's onInit and onStart.
     */
    public static synchronized void load(Context context) {
        // Clearing first gives a repeated load an empty registry; services created before it are
        // dropped and created again on their next request.
        plugins.clear();
        serviceClasses.clear();
        services.clear();
        RequestDispatcher dispatcher = RequestDispatcher.getInstance();
        registerCore(dispatcher);
        for (String name : PLUGINS) {
            try {
                // Each plugin class must implement IPlugin and have a no-argument constructor.
                plugins.add((IPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // A missing class only logs, so a build without that plugin loads the rest; any
                // other reflective failure aborts the whole load.
                NimLogger.info(TAG, name + " is not in this build");
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load " + name, e);
            }
        }
        for (IPlugin plugin : plugins) {
            // Plugin services go in after the core's, and putAll overwrites, so a plugin naming an
            // interface already present replaces that entry.
            serviceClasses.putAll(plugin.getServices());
            Map<Class<? extends Response>, ResponseHandler> handlers = plugin.getResponseHandlers();
            // A null map means the plugin has no responses to register.
            if (handlers != null) {
                for (Map.Entry<Class<? extends Response>, ResponseHandler> entry : handlers.entrySet()) {
                    dispatcher.register(entry.getKey(), entry.getValue());
                }
            }
        }
        // Every onInit finishes before any onStart, so in onStart a plugin finds all plugins
        // initialised.
        for (IPlugin plugin : plugins) {
            plugin.onInit(context);
        }
        for (IPlugin plugin : plugins) {
            plugin.onStart(context);
        }
    }

    public static synchronized void stop(Context context) {
        // Runs onStop on the plugins of the last load; before any load the list is empty and
        // nothing runs.
        for (IPlugin plugin : plugins) {
            plugin.onStop(context);
        }
    }

    /**
     * The attachment of a message of the given type, from the first plugin that parses its JSON;
     * null when none does.
     */
    public static synchronized MsgAttachment parseAttachment(int type, String json) {
        JSONObject object = JsonMapParser.parse(json);
        // When JsonMapParser returns null, no plugin is asked.
        if (object == null) {
            return null;
        }
        // The first non-null result wins, so if two plugins parse the same type, the one earlier
        // in PLUGINS decides.
        for (IPlugin plugin : plugins) {
            MsgAttachment attachment = plugin.parseAttachment(type, object);
            if (attachment != null) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * The one instance of the service's implementation; null for a service nobody registered.
     */
    public static synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        Class<? extends AbstractService> implementation = serviceClasses.get(type);
        // An instance is made only on the first request for a registered interface; the class lock
        // makes concurrent first calls share that instance.
        if (service == null && implementation != null) {
            try {
                // The implementation needs a no-argument constructor; a failure surfaces as
                // IllegalStateException.
                service = implementation.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + implementation.getName(), e);
            }
            services.put(type, service);
        }
        // A null service passes the cast as null; a registered class that does not implement type
        // throws ClassCastException.
        return type.cast(service);
    }
}
