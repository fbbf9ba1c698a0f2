package com.netease.nrtc.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import standin.HttpStandIn;
import standin.ReportServerStandIn;
import standin.RtcServerStandIn;

/** An app on the stand-in servers: it creates NRtc and keeps every callback as {name, args...}. */
class RtcApp {
    static final String APP_KEY = "0123456789abcdef";
    static final String STATS_PATH = "/statistic/realtime/sdkinfo";

    final HttpStandIn http = new HttpStandIn();
    final RtcServerStandIn server = new RtcServerStandIn(http);
    final ReportServerStandIn reports = new ReportServerStandIn(http);
    final NRtcServerAddresses addresses = new NRtcServerAddresses();
    final List<Object[]> calls = new CopyOnWriteArrayList<>();
    NRtc rtc;

    RtcApp() throws Exception {
        reports.serve(APP_KEY);
        http.route(STATS_PATH, request -> new HttpStandIn.Response(200, "{\"code\":200}"));
        addresses.channelServer = server.channelUrl();
        addresses.reLoginConfigServer = server.rejoinUrl();
        addresses.statisticsServer = http.url(STATS_PATH);
        addresses.eventReportServer = reports.url();
    }

    NRtc create() throws Exception {
        NRtcCallback callback = (NRtcCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{NRtcCallbackEx.class}, (proxy, method, args) -> {
                    Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                    call[0] = method.getName();
                    if (args != null) {
                        System.arraycopy(args, 0, call, 1, args.length);
                    }
                    calls.add(call);
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                });
        rtc = NRtc.create(RuntimeEnvironment.getApplication(), APP_KEY, null,
                new EngineConfig.Builder().serverAddresses(addresses).build(), callback);
        return rtc;
    }

    /** Joins and forgets the callbacks so far: the test counts from here. */
    long join(String channel, long uid) {
        assertEquals(0, rtc.joinChannel(channel, null, uid));
        long cid = (Long) await("onJoinedChannel")[1];
        calls.clear();
        return cid;
    }

    /** Runs the main looper until a callback of that name arrives, and takes it. */
    Object[] await(String name) {
        return await(() -> {
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    return call;
                }
            }
            return null;
        });
    }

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

    /** Lets the clock run, as the time between two statistics cycles does. */
    static void elapse(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    void close() {
        if (rtc != null) {
            rtc.dispose();
        }
        http.stop();
    }
}
