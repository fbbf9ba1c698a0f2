/*
 * Records every request and answers it from the route registered for its path on a loopback port
 * chosen by the system. Contexts match by path prefix, so "/nos/upload/" also takes every path
 * beneath it. received() copies the recorded list under a lock, since handler threads add to it
 * concurrently.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the HTTP servers the SDK talks to (channel, rejoin, stats, net detect, event
 * report, NOS): a JDK HttpServer on loopback. Each server is a route computing its answer from the
 * request; every request is kept so a test can read what arrived. The route "/echo" answers 200
 * with the (un-gzipped) body it was sent and puts the request headers back as "x-echo-" headers.
 */
public class HttpStandIn {
    public static class Request {
        public String method;
        public String path;
        public String query;
        public Map<String, String> headers = new HashMap<>();
        /** The body as sent, and as read after a gzip Content-Encoding is undone. */
        public byte[] rawBody;
        public byte[] body;

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** One parameter of the query string, URL-decoded; null when absent. */
        public String param(String name) {
            if (query == null) {
                return null;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                if (key.equals(name)) {
                    return eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    public static class Response {
        public int code;
        public byte[] body;
        public Map<String, String> headers = new HashMap<>();

        public Response(int code, String body) {
            this(code, body.getBytes(StandardCharsets.UTF_8));
        }

        public Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    public interface Route {
        Response answer(Request request) throws Exception;
    }

    private final HttpServer server;
    private final Map<String, List<Request>> received = new HashMap<>();

    public HttpStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/echo", request -> {
            Response response = new Response(200, request.body);
            for (Map.Entry<String, String> h : request.headers.entrySet()) {
                response.headers.put("x-echo-" + h.getKey(), h.getValue());
            }
            return response;
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void route(String path, Route route) {
        server.createContext(path, exchange -> serve(exchange, route));
    }

    public List<Request> received(String path) {
        synchronized (received) {
            List<Request> list = received.get(path);
            return list == null ? new ArrayList<>() : new ArrayList<>(list);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange, Route route) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getPath();
        request.query = exchange.getRequestURI().getRawQuery();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            // Header names are lowercased and only the first value of each header is kept.
            request.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        request.rawBody = readAll(exchange.getRequestBody());
        request.body = "gzip".equals(request.headers.get("content-encoding"))
                ? readAll(new GZIPInputStream(new ByteArrayInputStream(request.rawBody))) : request.rawBody;
        synchronized (received) {
            received.computeIfAbsent(request.path, k -> new ArrayList<>()).add(request);
        }
        Response response;
        try {
            response = route.answer(request);
        } catch (Exception e) {
            // A route that throws is answered with 500 and the exception's text as the body.
            response = new Response(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : response.headers.entrySet()) {
            exchange.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(response.code, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(response.body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
