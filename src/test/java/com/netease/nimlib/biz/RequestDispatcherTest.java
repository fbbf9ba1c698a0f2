/*
 * Exercises the request path with a test-only service. TextRequest goes out either through
 * RequestSender, whose future TextHandler's notifyResult completes, or straight through
 * RequestDispatcher, which hands the reply to the request's onResponse. TextResponse is bound to
 * both command 1 replies and command 2 pushes, and TextHandler tells them apart. The tests also
 * cover aborting a pending request and the link closing while a request is pending.
 */
package com.netease.nimlib.biz;

import static com.netease.nimlib.NimTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.nimlib.NimTestSupport;
import com.netease.nimlib.biz.handler.ResponseHandler;
import com.netease.nimlib.biz.request.Request;
import com.netease.nimlib.biz.response.NetResponse;
import com.netease.nimlib.biz.response.Response;
import com.netease.nimlib.biz.response.ResponseID;
import com.netease.nimlib.push.packet.pack.Packer;
import com.netease.nimlib.push.packet.pack.Unpack;
import com.netease.nimlib.sdk.AbortableFuture;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.im.ImServerStandIn;

/**
 * Requests and pushes of a service declared the way each IM part declares its own: service 99
 * of the stand-in answers command 1 with the upper-cased text it got, and refuses empty text;
 * "hold" is answered only just before the next request.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestDispatcherTest {
    /**
     * Packs its text as the only string of the body; replies collects whatever onResponse
     * receives, which the dispatcher test checks.
     */
    public static class TextRequest extends Request {
        final String text;
        final List<NetResponse> replies = new CopyOnWriteArrayList<>();

        public TextRequest(String text) {
            this.text = text;
        }

        @Override
        public byte getServiceId() {
            return 99;
        }

        @Override
        public byte getCommandId() {
            return 1;
        }

        @Override
        public Packer packRequest() {
            return new Packer().putString(text);
        }

        @Override
        public void onResponse(NetResponse response) {
            replies.add(response);
        }
    }

    /**
     * Both command ids map to this class, so replies to command 1 and pushes of command 2 are
     * unpacked into it and reach the handler registered for it.
     */
    @ResponseID(service = 99, command = {1, 2})
    public static class TextResponse extends NetResponse {
        String text;

        @Override
        public void unpackBody(Unpack unpack) {
            text = unpack.popString();
        }
    }

    static class TextHandler extends ResponseHandler {
        final List<String> pushes = new CopyOnWriteArrayList<>();

        @Override
        public void handle(Response response) {
            // A push has no request. A reply is paired with its request, and the future gets the
            // request text and the reply text joined; for example, "hi" and "HI" give "hi->HI".
            TextResponse packet = (TextResponse) response;
            if (packet.getCommandId() == 2) {
                pushes.add(packet.text);
            } else {
                TextRequest request = (TextRequest) getRequest(packet);
                notifyResult(packet, request.text + "->" + packet.text);
            }
        }
    }

    /**
     * Turns each callback into one string, so a test can compare results to a success value, to
     * "failed <code>" or to "exception ...".
     */
    static class Outcome implements RequestCallback<String> {
        final List<String> results = new CopyOnWriteArrayList<>();

        @Override
        public void onSuccess(String result) {
            results.add(result);
        }

        @Override
        public void onFailed(int code) {
            results.add("failed " + code);
        }

        @Override
        public void onException(Throwable exception) {
            results.add("exception " + exception);
        }
    }

    private ImServerStandIn server;
    /**
     * The held "hold" request, answered with HOLD when the next request for service 99 arrives.
     */
    private ImServerStandIn.Received held;
    private final TextHandler handler = new TextHandler();

    @Before
    public void setUp() throws Exception {
        server = new ImServerStandIn(NimTestSupport.APP_KEY);
        server.addAccount("alice", "alice-token");
        // Before reading a new request, the handler answers any held one. So "hold" followed by
        // "next" gives the held request its HOLD reply first, then "next" its own NEXT.
        server.register(99, request -> {
            if (held != null) {
                held.reply(200, new Packer().putString("HOLD"));
                held = null;
            }
            String text = request.body().popString();
            if (text.equals("hold")) {
                held = request;
            } else {
                // Empty text is refused with 414, still carrying the upper-cased, empty body.
                request.reply(text.isEmpty() ? 414 : 200, new Packer().putString(text.toUpperCase()));
            }
        });
        List<StatusCode> statuses = NimTestSupport.init(server, "alice", "alice-token");
        // The handler is registered before the test sends anything or the server pushes anything.
        RequestDispatcher.getInstance().register(TextResponse.class, handler);
        await(() -> statuses.contains(StatusCode.LOGINED));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    @Test
    public void replyThroughRequestSenderReachesItsHandlerAndCallback() throws Exception {
        Outcome outcome = new Outcome();
        RequestSender.getInstance().<String>send(new TextRequest("hi")).setCallback(outcome);
        await(() -> !outcome.results.isEmpty());
        assertEquals("hi->HI", outcome.results.get(0));

        Outcome refused = new Outcome();
        RequestSender.getInstance().<String>send(new TextRequest("")).setCallback(refused);
        await(() -> !refused.results.isEmpty());
        // The 414 status reaches onFailed as its code.
        assertEquals("failed 414", refused.results.get(0));
    }

    @Test
    public void replyThroughRequestDispatcherComesBackToTheRequest() throws Exception {
        TextRequest request = new TextRequest("hello");
        RequestDispatcher.getInstance().send(request);
        await(() -> !request.replies.isEmpty());
        assertEquals("HELLO", ((TextResponse) request.replies.get(0)).text);
        // A command 1 reply does not count as a push.
        assertTrue(handler.pushes.isEmpty());
    }

    @Test
    public void pushReachesTheHandlerOfItsResponseClass() throws Exception {
        assertTrue(server.push("alice", 99, 2, new Packer().putString("news")));
        await(() -> !handler.pushes.isEmpty());
        assertEquals("news", handler.pushes.get(0));
    }

    @Test
    public void abortedRequestCallsNoCallbackAndClosedLinkFailsThePending() throws Exception {
        Outcome aborted = new Outcome();
        AbortableFuture<String> future = RequestSender.getInstance().send(new TextRequest("hold"));
        future.setCallback(aborted);
        // Aborting the unanswered request succeeds. When "next" arrives, the server replies to the
        // held request too, yet the aborted callback never runs, and a second abort returns false.
        assertTrue(future.abort());
        Outcome next = new Outcome();
        RequestSender.getInstance().<String>send(new TextRequest("next")).setCallback(next);
        await(() -> !next.results.isEmpty());
        assertTrue(aborted.results.isEmpty());
        assertFalse(future.abort());

        Outcome cut = new Outcome();
        RequestSender.getInstance().<String>send(new TextRequest("hold")).setCallback(cut);
        // This time the held request is still pending when the link drops, so it fails with the
        // dispatcher's link-closed code.
        RequestDispatcher.getInstance().disconnect();
        await(() -> !cut.results.isEmpty());
        assertEquals("failed " + RequestDispatcher.CODE_LINK_CLOSED, cut.results.get(0));
    }
}
