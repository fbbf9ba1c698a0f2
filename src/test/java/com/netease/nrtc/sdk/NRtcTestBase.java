/*
 * Builds NRtc the way an app does, with every server address pointing at local HTTP handlers, and
 * records each callback so tests can wait for it. setUp starts the HTTP server and registers the
 * app key with the report server; tests then call create() or NRtc.create with addresses() and
 * callback(), and tearDown disposes the engine, stops HTTP and resets ShadowNEMediaEngine.
 * Callbacks go through a dynamic proxy into the shared calls list, where await and take find them
 * by method name. Subclasses can override onCallback to change callback arguments before they are
 * recorded.
 */
package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import standin.HttpStandIn;
import standin.ReportServerStandIn;
import standin.RtcServerStandIn;
import standin.ShadowNEMediaEngine;

/** Creates NRtc as an app does, against the server stand-ins, and waits for its callbacks. */
public abstract class NRtcTestBase {
    /**
     * The one app key every test creates the engine with; the report server, channel ids and
     * tokens are all looked up by it.
     */
    static final String APP_KEY = "0123456789abcdef";

    HttpStandIn http;
    RtcServerStandIn server;
    private ReportServerStandIn reports;
    NRtc rtc;
    /** Every callback as {name, arg0, arg1, ...}. */
    final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        http = new HttpStandIn();
        server = new RtcServerStandIn(http);
        reports = new ReportServerStandIn(http);
        // Registers the app key with the report server before any engine is created.
        reports.serve(APP_KEY);
    }

    @After
    public void tearDown() {
        if (rtc != null) {
            rtc.dispose();
        }
        http.stop();
        ShadowNEMediaEngine.reset();
    }

    /**
     * Points each server the SDK contacts at the local HTTP handlers; the statistics server is the
     * /echo path.
     */
    NRtcServerAddresses addresses() {
        NRtcServerAddresses addresses = new NRtcServerAddresses();
        addresses.channelServer = server.channelUrl();
        addresses.reLoginConfigServer = server.rejoinUrl();
        addresses.statisticsServer = http.url("/echo");
        addresses.eventReportServer = reports.url();
        return addresses;
    }

    NRtcCallback callback() {
        // The proxy implements NRtcCallbackEx, so every callback method, extended ones included,
        // is recorded by this one handler.
        return (NRtcCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{NRtcCallbackEx.class},
                (proxy, method, args) -> {
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                        // onCallback runs before the call is added to the list, so anything it
                        // changes in the arguments is already in place when a test reads them.
                        onCallback(args);
                    }
                    calls.add(call);
                    // Callbacks returning boolean get true and all others get null.
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
    }

    /** What the app does inside a callback, before the test sees it. */
    void onCallback(Object[] args) throws Exception {
    }

    NRtc create() throws Exception {
        rtc = NRtc.create(RuntimeEnvironment.getApplication(), APP_KEY, null,
                new EngineConfig.Builder().serverAddresses(addresses()).build(), callback());
        return rtc;
    }

    /** Runs the main looper until a callback of that name arrives, and returns its arguments. */
    Object[] await(String name) {
        return await(() -> take(name));
    }

    /** The first callback of that name that arrived, taken off the list; null when none has. */
    Object[] take(String name) {
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                // Removing the match means the next await for the same name waits for a later
                // callback instead of seeing this one again.
                calls.remove(call);
                return call;
            }
        }
        return null;
    }

    /**
     * Polls for up to ten seconds. Each round first idles the Robolectric main looper so tasks
     * posted to it run, then checks the condition, and sleeps 5 ms when it is still null. On
     * timeout the fail call throws, so the final return is never reached.
     */
    static <T> T await(Supplier<T> condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            if (value != null) {
                return value;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
        return null;
    }

    long join(String channel, String token, long uid) {
        // For example, join("room-e", null, 4) expects onJoinedChannel(channelId, "4", "room-e"):
        // the uid arrives as a string, while the channel id is a Long that must match what the
        // server gave out for that app key and name.
        assertEquals(0, rtc.joinChannel(channel, token, uid));
        Object[] joined = await("onJoinedChannel");
        assertEquals(server.channelId(APP_KEY, channel), joined[1]);
        assertEquals(String.valueOf(uid), joined[2]);
        assertEquals(channel, joined[3]);
        return (Long) joined[1];
    }
}
