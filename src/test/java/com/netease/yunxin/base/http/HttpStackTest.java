/*
 * Tests the blocking HttpStack.doPost overloads against a local HttpStandIn server. The tests
 * cover the body and headers sent, gzip compression of the body when the Content-Encoding header
 * asks for it, the short forms that send no body, and the null result on an error status or an
 * unreachable server.
 */
package com.netease.yunxin.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import standin.HttpStandIn;

public class HttpStackTest {
    private HttpStandIn server;

    @Before
    public void setUp() throws Exception {
        server = new HttpStandIn();
        // /missing always answers 404, while /echo answers with the body it received.
        server.route("/missing", request -> new HttpStandIn.Response(404, "gone"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void postsBodyAndHeadersAndReadsTheAnswer() {
        Map<String, String> headers = new HashMap<>();
        headers.put("appkey", "key-1");
        // The last argument is a timeout of 3000. The body is sent as raw UTF-8 bytes.
        HttpStack.HttpStackResponse rsp = HttpStack.doPost(server.url("/echo"), headers,
                "{\"a\":1}".getBytes(StandardCharsets.UTF_8), 3000);
        assertEquals(200, rsp.code);
        assertEquals("{\"a\":1}", rsp.result);
        assertEquals("key-1", server.received("/echo").get(0).headers.get("appkey"));
    }

    @Test
    public void gzipsTheBodyWhenTheHeaderAsks() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");
        byte[] body = "compress me".getBytes(StandardCharsets.UTF_8);
        // Only the request header asks for gzip, and the test reads the compressed bytes the
        // server received.
        HttpStack.HttpStackResponse rsp = HttpStack.doPost(server.url("/echo"), headers, body, 3000);
        HttpStandIn.Request got = server.received("/echo").get(0);
        // 0x1f 0x8b is the standard gzip magic at the start of every gzip stream.
        assertEquals((byte) 0x1f, got.rawBody[0]);
        assertEquals((byte) 0x8b, got.rawBody[1]);
        // The result still equals the original text.
        assertEquals("compress me", rsp.result);
    }

    @Test
    public void shortFormsPostWithoutBody() {
        assertEquals(200, HttpStack.doPost(server.url("/echo")).code);
        // With no body, the echo route answers with an empty string.
        assertEquals("", HttpStack.doPost(server.url("/echo"), 1000).result);
        // Requests to one path are recorded in order, so index 1 is the second call, the one with
        // a timeout.
        assertEquals("POST", server.received("/echo").get(1).method);
    }

    @Test
    public void errorStatusOrNoServerGivesNull() {
        // A 404 answer gives null, not a response object holding the code.
        assertNull(HttpStack.doPost(server.url("/missing")));
        String url = server.url("/echo");
        server.stop();
        // The URL is read before stop, then the post with a timeout of 500 fails to connect and
        // also gives null.
        assertNull(HttpStack.doPost(url, 500));
    }
}
