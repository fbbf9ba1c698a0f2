package com.netease.nimlib.avchat;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.avchat.AVChatCallback;
import com.netease.nimlib.sdk.avchat.AVChatManager;
import com.netease.nimlib.sdk.avchat.AVChatStateObserver;
import com.netease.nimlib.sdk.avchat.model.AVChatServerAddresses;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import standin.HttpStandIn;
import standin.ReportServerStandIn;
import standin.im.AVChatStandIn;
import standin.im.ImServerStandIn;

/**
 * Starts the SDK logged in as alice on the IM server stand-in, with the RTC engine's servers on
 * an HTTP stand-in; bob and the others are peers the AVChat stand-in plays.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AVChatTestSupport {
    protected HttpStandIn http;
    protected ImServerStandIn server;
    protected AVChatStandIn avchat;
    protected AVChatManager manager;
    /** Every state callback as {name, arg0, ...}. */
    protected final List<Object[]> states = new CopyOnWriteArrayList<>();
    /**
     * Implements every observer method at once by recording its name and arguments. Methods
     * returning boolean get true back, since a proxy may not return null for a primitive boolean.
     */
    private final AVChatStateObserver stateObserver = (AVChatStateObserver) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[]{AVChatStateObserver.class}, (proxy, method, args) -> {
                // Arguments are null for methods that take none, hence the check; for example,
                // onUserJoined("bob") is stored as {"onUserJoined", "bob"}.
                Object[] call = new Object[1 + (args == null ? 0 : args.length)];
                call[0] = method.getName();
                if (args != null) {
                    System.arraycopy(args, 0, call, 1, args.length);
                }
                states.add(call);
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
            });
    private ReportServerStandIn reports;

    @Before
    public void startSdk() throws Exception {
        http = new HttpStandIn();
        reports = new ReportServerStandIn(http);
        reports.serve(NimTestSupport.APP_KEY);
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        server.addAccount("bob", "bob-token");
        avchat = server.service(AVChatStandIn.class);
        login();
        // The manager is fetched and observed only after the login has completed.
        manager = AVChatManager.getInstance();
        manager.observeAVChatState(stateObserver, true);
    }

    protected void login() throws InterruptedException {
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
    }

    @After
    public void stopSdk() throws Exception {
        // The observer is removed first, then the engine; idling runs any main-thread tasks still
        // queued before the servers stop.
        manager.observeAVChatState(stateObserver, false);
        manager.disableRtc();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
        http.stop();
    }

    protected AVChatServerAddresses addresses() {
        AVChatServerAddresses addresses = new AVChatServerAddresses();
        addresses.statisticsServer = http.url("/echo");
        addresses.eventReportServer = reports.url();
        return addresses;
    }

    protected void enableRtc() {
        assertTrue(manager.enableRtc(addresses()));
    }

    /** Waits for the state callback of that name; returns {name, arg0, ...}. */
    protected Object[] awaitState(String name) throws InterruptedException {
        // Scans states in arrival order and removes the first match, so a second wait for the same
        // name needs a new callback; the one-element array carries the match out of the lambda.
        Object[][] found = new Object[1][];
        await(() -> {
            for (Object[] call : states) {
                if (call[0].equals(name)) {
                    states.remove(call);
                    found[0] = call;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The outcome of an operation: its value, or its failure code. */
    protected static class Outcome<T> implements AVChatCallback<T> {
        /**
         * done is volatile so the polling loop sees it set whichever thread runs the callback;
         * code stays 0 unless onFailed runs, and exception stays null unless onException runs.
         */
        volatile boolean done;
        T value;
        int code;
        Throwable exception;

        @Override
        public void onSuccess(T result) {
            value = result;
            done = true;
        }

        @Override
        public void onFailed(int code) {
            this.code = code;
            done = true;
        }

        @Override
        public void onException(Throwable exception) {
            this.exception = exception;
            done = true;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Outcome outcome(Consumer<AVChatCallback> operation) throws InterruptedException {
        Outcome outcome = new Outcome();
        operation.accept(outcome);
        await(() -> outcome.done);
        return outcome;
    }

    /** The value of an operation that is to succeed. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected static <T> T succeed(Consumer<AVChatCallback> operation) throws InterruptedException {
        Outcome outcome = outcome(operation);
        // Fails the test if onFailed reported a non-zero code or onException ran.
        assertEquals(0, outcome.code);
        assertNull(outcome.exception);
        return (T) outcome.value;
    }

    /** The failure code of an operation that is to fail. */
    @SuppressWarnings("rawtypes")
    protected static int fail(Consumer<AVChatCallback> operation) throws InterruptedException {
        // Only the code is returned, so it is 0 when the operation succeeded or threw instead.
        return outcome(operation).code;
    }
}
