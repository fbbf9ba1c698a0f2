package com.netease.nimlib.biz;

import android.os.Handler;
import android.os.Looper;

import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.option.SendOption;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.NetResponse;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.log.NimLogger;
import com.netease.nimlib.push.net.LinkClient;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.pack.Unpack;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Owns the link to the IM server and the requests waiting on it. Each packet that arrives is
 * decoded into the Response class registered for its service and command ids (NetResponse when
 * none is) and handed on: a reply to a request sent here goes back to its onResponse; a reply to
 * a RequestSender request goes to the handler of its class and completes the future; a push
 * (serial 0) goes to its handler. A request fails with 408 when no reply comes within its
 * SendOption's time, and with 415 when the link closes first.
 */
public class RequestDispatcher implements LinkClient.Callback {
    private static final String TAG = "RequestDispatcher";
    public static final short CODE_TIMEOUT = 408;
    public static final short CODE_LINK_CLOSED = 415;

    private static final RequestDispatcher INSTANCE = new RequestDispatcher();

    private static class Pending {
        final Request request;
        /** null for a request sent through RequestDispatcher */
        final RequestFuture<?> future;

        Pending(Request request, RequestFuture<?> future) {
            this.request = request;
            this.future = future;
        }
    }

    private final Map<Integer, Class<? extends Response>> responseClasses = new ConcurrentHashMap<>();
    private final Map<Class<? extends Response>, ResponseHandler> handlers = new ConcurrentHashMap<>();
    private final Map<Integer, Pending> pending = new ConcurrentHashMap<>();
    private final AtomicInteger serials = new AtomicInteger();
    private final Handler timer = new Handler(Looper.getMainLooper());
    private volatile LinkClient link;
    private volatile Runnable onLinkClosed;

    public static RequestDispatcher getInstance() {
        return INSTANCE;
    }

    private static int key(int serviceId, int commandId) {
        return (serviceId & 0xff) << 8 | (commandId & 0xff);
    }

    /**
     * Declares responseClass for the ids of its @ResponseID; its packets go to handler (none for
     * a reply that only Request.onResponse reads).
     */
    public void register(Class<? extends Response> responseClass, ResponseHandler handler) {
        ResponseID id = responseClass.getAnnotation(ResponseID.class);
        for (int command : id.command()) {
            responseClasses.put(key(id.service(), command), responseClass);
        }
        if (handler != null) {
            handlers.put(responseClass, handler);
        }
    }

    /**
     * Opens the link to address, closing the one before; onClosed runs when the server or the
     * network closes it.
     */
    public void connect(String address, Runnable onClosed) {
        disconnect();
        synchronized (this) {
            onLinkClosed = onClosed;
            link = new LinkClient(address, this);
        }
    }

    /**
     * Closes the link; the requests waiting on it fail with 415.
     */
    public void disconnect() {
        LinkClient closing;
        synchronized (this) {
            closing = link;
            link = null;
        }
        if (closing != null) {
            closing.close();
        }
        failAll();
    }

    /**
     * Sends a request whose reply comes back to its onResponse.
     */
    public void send(Request request) {
        send(request, null, SendOption.DEFAULT);
    }

    void send(Request request, RequestFuture<?> future, SendOption option) {
        final int serial = serials.incrementAndGet();
        if (future != null) {
            future.serial = serial;
        }
        pending.put(serial, new Pending(request, future));
        LinkClient current = link;
        if (current == null) {
            fail(serial, CODE_LINK_CLOSED);
            return;
        }
        Packer body = request.packRequest();
        current.send(request.getServiceId(), request.getCommandId(), serial, (short) 0,
                body == null ? new byte[0] : body.toByteArray());
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                fail(serial, CODE_TIMEOUT);
            }
        }, option.timeoutMillis);
    }

    boolean abort(int serial) {
        return pending.remove(serial) != null;
    }

    public Request getRequest(Response response) {
        Pending entry = response.getSerial() == 0 ? null : pending.get(response.getSerial());
        return entry == null ? null : entry.request;
    }

    public void notifyResult(Response response, Object result) {
        Pending entry = response.getSerial() == 0 ? null : pending.remove(response.getSerial());
        if (entry != null && entry.future != null) {
            entry.future.complete(response.getResCode(), result, null);
        }
    }

    private void fail(int serial, short code) {
        Pending entry = pending.remove(serial);
        if (entry == null) {
            return;
        }
        if (entry.future != null) {
            entry.future.complete(code, null, null);
        } else {
            NetResponse response = new NetResponse();
            response.setHeader(entry.request.getServiceId(), entry.request.getCommandId(), serial, code);
            entry.request.onResponse(response);
        }
    }

    private void failAll() {
        for (Integer serial : new ArrayList<>(pending.keySet())) {
            fail(serial, CODE_LINK_CLOSED);
        }
    }

    @Override
    public void onPacket(LinkClient from, byte serviceId, byte commandId, int serial, short code, byte[] body) {
        if (from != link) {
            return;
        }
        Pending entry = serial == 0 ? null : pending.get(serial);
        if (serial != 0 && entry == null) {
            NimLogger.warn(TAG, "reply " + serial + " came after its request ended");
            return;
        }
        Response response;
        try {
            Class<? extends Response> responseClass = responseClasses.get(key(serviceId, commandId));
            response = responseClass == null ? new NetResponse() : responseClass.getDeclaredConstructor().newInstance();
            response.setHeader(serviceId, commandId, serial, code);
            if (response.isSuccess()) {
                response.unpackBody(new Unpack(body));
            }
        } catch (Exception e) {
            NimLogger.error(TAG, "cannot decode packet " + serviceId + "/" + commandId + ": " + e);
            // a request sent here stays pending, so its timeout ends it with 408
            if (entry != null && entry.future != null && pending.remove(serial) != null) {
                entry.future.complete(code, null, e);
            }
            return;
        }
        ResponseHandler handler = handlers.get(response.getClass());
        try {
            if (entry != null && entry.future == null) {
                if (pending.remove(serial) != null) {
                    entry.request.onResponse((NetResponse) response);
                }
            } else if (handler != null) {
                handler.handle(response);
            } else if (entry == null) {
                NimLogger.warn(TAG, "no handler for push " + serviceId + "/" + commandId);
            }
        } catch (RuntimeException e) {
            NimLogger.error(TAG, response.getClass().getSimpleName() + " not handled: " + e);
            if (entry != null && pending.remove(serial) != null) {
                entry.future.complete(code, null, e);
            }
        }
        notifyResult(response, null);
    }

    @Override
    public void onClosed(LinkClient closed) {
        // an earlier link closing late must not take the current one's place
        synchronized (this) {
            if (closed != link) {
                return;
            }
            link = null;
        }
        failAll();
        Runnable listener = onLinkClosed;
        if (listener != null) {
            listener.run();
        }
    }
}
