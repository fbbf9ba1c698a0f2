package com.netease.nimlib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.sdk.LoginInfo;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.im.ImServerStandIn;

/**
 * Starts the SDK as an app does, against the IM server stand-in, and waits for what the main
 * thread delivers.
 */
public class NimTestSupport {
    public static final String APP_KEY = "test-app-key";

    /**
     * NIMClient.init with a login to the stand-in; returns the login statuses as they arrive.
     */
    public static List<StatusCode> init(ImServerStandIn server, String account, String token) {
        return init(server, account, token, new SDKOptions());
    }

    /**
     * The same with the test's options, to which the app key and the stand-in's address are set.
     */
    public static List<StatusCode> init(ImServerStandIn server, String account, String token, SDKOptions options) {
        options.appKey = APP_KEY;
        options.linkAddress = server.address();
        NIMClient.init(RuntimeEnvironment.getApplication(), new LoginInfo(account, token), options);
        List<StatusCode> statuses = new CopyOnWriteArrayList<>();
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statuses::add, true);
        return statuses;
    }

    /**
     * Runs the main thread's tasks until the condition holds; fails after 5 s.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(5);
        }
    }
}
