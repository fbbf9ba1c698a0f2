/*
 * Tests AsyncHttpURLConnection against a local HttpStandIn server. The send helper turns the two
 * callbacks into one string, "ok:" plus the body or the code plus the message, and waits up to
 * five seconds for it. The tests check the echoed body, the content-type header sent, a 503 error,
 * and a server that has been stopped.
 */
package com.netease.yunxin.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import standin.HttpStandIn;

public class AsyncHttpURLConnectionTest {
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        // Only /fail is routed here. The success test expects /echo to answer with the request
        // body.
        server.route("/fail", request -> new HttpStandIn.Response(503, "busy"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String send(String url, String message) throws Exception {
        // The callbacks may run on another thread, so the future carries the outcome back to the
        // test thread.
        CompletableFuture<String> result = new CompletableFuture<>();
        new AsyncHttpURLConnection(url, message, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(int code, String errorMessage) {
                result.complete(code + ":" + errorMessage);
            }

            @Override
            public void onHttpComplete(String response) {
                result.complete("ok:" + response);
            }
        }).send();
        // The call gives up after five seconds instead of hanging if neither callback runs.
        return result.get(5, TimeUnit.SECONDS);
    }

    @Test
    public void completesWithTheServersBody() throws Exception {
        assertEquals("ok:hello", send(server.url("/echo"), "hello"));
        // Headers are looked up by lower-case name on the received request.
        assertEquals("application/json;charset=utf-8", server.received("/echo").get(0).headers.get("content-type"));
    }

    @Test
    public void reportsErrorStatusAndUnreachableServer() throws Exception {
        assertTrue(send(server.url("/fail"), "x").startsWith("503:"));
        String url = server.url("/echo");
        // Once the server is stopped, the connection failure is reported through onHttpError with
        // code 400.
        server.stop();
        assertTrue(send(url, "x").startsWith("400:"));
    }
}
