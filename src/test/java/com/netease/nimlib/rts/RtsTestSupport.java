/*
 * Runs the setup and teardown shared by the RTS tests. Before each test it creates a server with
 * the accounts alice and bob, inits the SDK logged in as alice, and waits for LOGINED. After each
 * test it stops the server. Subclasses reach the server and its RTS service through the
 * package-visible fields, and they poll Result and States from await conditions.
 */
package com.netease.nimlib.rts;

import static com.netease.nimlib.NimTestSupport.await;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.rts.RTSCallback;
import com.netease.nimlib.sdk.rts.RTSChannelStateObserver;
import com.netease.nimlib.sdk.rts.constant.RTSTunnelType;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServerStandIn;
import standin.im.RtsStandIn;

/**
 * The RTS tests' start: alice logged in on the IM server stand-in. What they record: a callback's
 * outcome, the channel states as "what:tunnel[:account]".
 */
abstract class RtsTestSupport {
    ImServerStandIn server;
    RtsStandIn rts;

    @Before
    public void logIn() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        server.addAccount("bob", "bob-token");
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        // rts drives bob's side: his calls, answers, sends, control commands, hang-ups and joins.
        rts = server.service(RtsStandIn.class);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    static class Result<T> implements RTSCallback<T> {
        /**
         * done is written last in each callback and every field is volatile. A test thread that
         * sees done as true therefore also sees the value and code written before it.
         */
        volatile boolean done;
        volatile T value;
        volatile int code;

        @Override
        public void onSuccess(T result) {
            value = result;
            // 200 marks success and -2 marks an exception, so a test checks one field for any
            // outcome. onFailed stores the server's code as given.
            code = 200;
            done = true;
        }

        @Override
        public void onFailed(int code) {
            this.code = code;
            done = true;
        }

        @Override
        public void onException(Throwable exception) {
            code = -2;
            done = true;
        }
    }

    static class States implements RTSChannelStateObserver {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onConnectResult(String id, RTSTunnelType type, long channelId, int code, String file) {
            // For example, a DATA tunnel connecting with code 200 records "connect:DATA:200".
            events.add("connect:" + type + ":" + code);
        }

        @Override
        public void onChannelEstablished(String id, RTSTunnelType type) {
            events.add("established:" + type);
        }

        @Override
        public void onUserJoin(String id, RTSTunnelType type, String account) {
            events.add("join:" + type + ":" + account);
        }

        @Override
        public void onUserLeave(String id, RTSTunnelType type, String account, int event) {
            events.add("leave:" + type + ":" + account);
        }

        @Override
        public void onDisconnectServer(String id, RTSTunnelType type) {
            events.add("disconnect:" + type);
        }

        @Override
        public void onError(String id, RTSTunnelType type, int code) {
            events.add("error:" + type + ":" + code);
        }

        /**
         * Network status changes are not recorded, so they never show up in an expected event
         * list.
         */
        @Override
        public void onNetworkStatusChange(String id, RTSTunnelType type, int value) {
        }
    }

    /** Lets the main thread's clock run on. */
    static boolean idleFor(long millis) {
        // Advances the paused main looper's clock and runs the tasks that fall due. It always
        // returns true so it can sit inside an await condition joined with &&.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return true;
    }
}
