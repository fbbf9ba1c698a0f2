/*
 * Drives the YSF plugin that NIMClient.init loads, through a client logged in as alice against
 * ImServerStandIn. Requests go out through RequestSender under YsfServiceImpl's service id, and
 * send blocks until the callback has recorded an outcome. Pushes from the server's YsfStandIn
 * service are observed through the lines the plugin logs under the tag "YSF". The single test runs
 * one session through message, staff reply, sync, leave and end, in that order, because each step
 * relies on the session the earlier steps opened.
 */
package com.netease.nimlib.ysf.plugin;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.biz.RequestSender;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.sdk.NIMYsfSDK;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.ysf.service.YsfServiceImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServerStandIn;
import standin.im.YsfStandIn;

/**
 * The YSF plugin as NIMClient.init loads it, against the stand-in's YSF service: each reply
 * completes its request through its handler, each push reaches its handler.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private ImServerStandIn server;

    /** The outcome of one YSF request: its result, or "failed code". */
    private static Object send(int command, Packer body) throws Exception {
        // Copy-on-write, because the callback adds to the list while the waiting test thread reads
        // it through await.
        List<Object> outcome = new CopyOnWriteArrayList<>();
        // The anonymous Request only names the service, the command and the already packed body.
        // The int command is cut to a byte, so it must fit in one.
        RequestSender.getInstance().send(new Request() {
            @Override
            public byte getServiceId() {
                return YsfServiceImpl.SERVICE_ID;
            }

            @Override
            public byte getCommandId() {
                return (byte) command;
            }

            @Override
            public Packer packRequest() {
                return body;
            }
        }).setCallback(new RequestCallback<Object>() {
            @Override
            public void onSuccess(Object result) {
                outcome.add(result);
            }

            @Override
            public void onFailed(int code) {
                outcome.add("failed " + code);
            }

            @Override
            public void onException(Throwable exception) {
                outcome.add(exception);
            }
        });
        await(() -> !outcome.isEmpty());
        // Only the first outcome counts. A later callback would still be added to the list but is
        // never read.
        return outcome.get(0);
    }

    private static void awaitLog(String message) throws Exception {
        // Compares each whole message exactly, so the expected text must contain the session id
        // and the JSON exactly as the plugin prints them.
        await(() -> ShadowLog.getLogsForTag("YSF").stream().anyMatch(item -> item.msg.equals(message)));
    }

    @Before
    public void setUp() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        // Init logs in with the account and token just registered, and setup waits until LOGINED
        // appears among the reported statuses.
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        await(() -> statuses.contains(StatusCode.LOGINED));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void repliesCompleteTheirRequestsAndPushesReachTheirHandlers() throws Exception {
        assertTrue(NIMYsfSDK.getYsfService() instanceof YsfServiceImpl);
        YsfStandIn staff = server.service(YsfStandIn.class);

        // The first message opens a session, and its reply carries the session id as a Long.
        long session = (Long) send(YsfServiceImpl.COMMAND_MSG, new Packer().putString("{\"text\":\"help\"}"));
        assertTrue(staff.staffReply("alice", "{\"text\":\"hello\"}"));
        awaitLog("session " + session + " message: {\"text\":\"hello\"}");
        // Sync from 0 returns the customer message and the staff reply in order. Sync with 1
        // leaves out the first of them.
        assertEquals("[{\"text\":\"help\"}, {\"text\":\"hello\"}]",
                send(YsfServiceImpl.COMMAND_SYNC, new Packer().putLong(0)).toString());
        assertEquals("[{\"text\":\"hello\"}]", send(YsfServiceImpl.COMMAND_SYNC, new Packer().putLong(1)).toString());

        assertEquals(session, send(YsfServiceImpl.COMMAND_LEAVE_SESSION, new Packer().putLong(session)));
        // Leaving an already left session fails, and send turns that failure into the text "failed
        // 404".
        assertEquals("failed 404", send(YsfServiceImpl.COMMAND_LEAVE_SESSION, new Packer().putLong(session)));

        // A message sent after leaving opens a fresh session with a different id, which the staff
        // then ends by push.
        long next = (Long) send(YsfServiceImpl.COMMAND_MSG, new Packer().putString("{\"text\":\"again\"}"));
        assertTrue(staff.staffEndSession("alice"));
        awaitLog("session " + next + " ended");
        assertTrue(next != session);
    }
}
