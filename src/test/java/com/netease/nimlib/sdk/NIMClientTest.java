/*
 * Tests login through init against a server that holds the account alice. It covers success, a
 * second init during login, a wrong token, a kick-out by another login of the same account, and
 * the server closing the link. Each test waits for the status it expects in the list that
 * NimTestSupport.init gathers. It then checks that statuses which must not occur are absent, and
 * what wontAutoLogin reports for the final status.
 */
package com.netease.nimlib.sdk;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class NIMClientTest {
    private ImServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void initLogsInAndReportsLogined() throws Exception {
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        assertTrue(server.isOnline("alice"));
        assertEquals("alice", NimClient.getAccount());
        // getService gives the same instance on each call, and null for an interface that is not
        // an SDK service.
        assertSame(NIMClient.getService(AuthServiceObserver.class), NIMClient.getService(AuthServiceObserver.class));
        assertNull(NIMClient.getService(Runnable.class));
    }

    @Test
    public void initAgainWhileLoggingInEndsLoggedInOnTheNewLink() throws Exception {
        // The first login is still running when the second init starts. It must end logged in on
        // the new link without a broken-link status.
        NimTestSupport.init(server, "alice", "alice-token");
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        assertFalse(statuses.contains(StatusCode.NET_BROKEN));
        assertTrue(server.isOnline("alice"));
    }

    @Test
    public void initWithoutLoginWhileLoggingInReportsNoBrokenLink() throws Exception {
        NimTestSupport.init(server, "alice", "alice-token");
        SDKOptions options = new SDKOptions();
        options.appKey = NimTestSupport.APP_KEY;
        // Re-init with no login info while the first login runs. After the looper is drained, the
        // observer registered afterwards must not see a broken link.
        NIMClient.init(RuntimeEnvironment.getApplication(), null, options);
        List<StatusCode> statuses = new CopyOnWriteArrayList<>();
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(statuses::add, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(statuses.contains(StatusCode.NET_BROKEN));
    }

    @Test
    public void wrongTokenEndsInPasswordError() throws Exception {
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "stolen");
        await(() -> statuses.contains(StatusCode.PWD_ERROR));
        assertFalse(statuses.contains(StatusCode.LOGINED));
        assertFalse(server.isOnline("alice"));
        // wontAutoLogin is true for a password error and for a kick-out, and false for a broken
        // link.
        assertTrue(StatusCode.PWD_ERROR.wontAutoLogin());
    }

    @Test
    public void secondLoginOfTheAccountKicksTheFirst() throws Exception {
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        server.peerLogin("alice");
        await(() -> statuses.contains(StatusCode.KICKOUT));
        assertTrue(StatusCode.KICKOUT.wontAutoLogin());
        // The kick-out must not also be reported as a broken link.
        assertFalse(statuses.contains(StatusCode.NET_BROKEN));
    }

    @Test
    public void serverClosingTheLinkBreaksTheLogin() throws Exception {
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
        server.stop();
        await(() -> statuses.contains(StatusCode.NET_BROKEN));
        assertFalse(StatusCode.NET_BROKEN.wontAutoLogin());
    }
}
