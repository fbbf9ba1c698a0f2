/*
 * Sends one HTTP or HTTPS request on a freshly started thread and reports the outcome through
 * AsyncHttpEvents. The setters configure method, timeout, extra headers and content type. The
 * worker thread reads these fields when it runs, so changes made before send are seen, because
 * Thread.start orders them. The worker chooses a branch by URL scheme, writes the message as a
 * UTF-8 body, and calls onHttpComplete with the whole response body on status 200, or onHttpError
 * otherwise. Callbacks run on the worker thread, and a scheme other than http or https produces no
 * callback at all.
 */
package com.netease.yunxin.base.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

/**
 * Asynchronous http requests implementation.
 */
public class AsyncHttpURLConnection {

    private static final String HTTP_ORIGIN = "android";
    private final String url;
    private final String message;
    private final AsyncHttpEvents events;
    private HashMap<String, String> headMap;
    /**
     * Used as both the connect timeout and the read timeout, in milliseconds.
     */
    private int HTTP_TIMEOUT_MS = 3000;
    private String method = "POST";
    private String contentType = "application/json;charset=utf-8";

    /**
     * Http requests callbacks.
     */
    public interface AsyncHttpEvents {
        void onHttpError(int code, String errorMessage);

        void onHttpComplete(String response);
    }

    public AsyncHttpURLConnection(String url, String message, AsyncHttpEvents events) {
        this.url = url;
        this.message = message;
        this.events = events;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setTimeOut(int timeOut) {
        this.HTTP_TIMEOUT_MS = timeOut;
    }

    public void setHead(HashMap<String, String> map) {
        this.headMap = map;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    /**
     * Returns immediately, and each call starts a new thread, so calling send twice issues two
     * independent requests with the same settings.
     */
    public void send() {
        Runnable runHttp = new Runnable() {
            public void run() {
                sendHttpMessage();
            }
        };
        new Thread(runHttp).start();
    }

    private void sendHttpMessage() {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(this.url);
            String protocol = url.getProtocol();
            if (protocol.equals("https")) {
                connection = (HttpsURLConnection) url.openConnection();
                HttpsURLConnection connectionHttps = (HttpsURLConnection) connection;
                connectionHttps.setSSLSocketFactory(SDKSSLContextHandler.getSSLContext().getSocketFactory());
                connectionHttps.setConnectTimeout(HTTP_TIMEOUT_MS);
                connectionHttps.setReadTimeout(HTTP_TIMEOUT_MS);
                connectionHttps.setDoInput(true);
                // In the HTTPS branch, output is enabled for every method, but the body is written
                // only when message is non-null.
                connectionHttps.setDoOutput(true);
                connectionHttps.setRequestMethod(this.method);
                connectionHttps.setUseCaches(false);
                connectionHttps.addRequestProperty("origin", HTTP_ORIGIN);
                connection.setRequestProperty("Content-Type", contentType);
                // addRequestProperty appends rather than replaces, so a headMap entry named
                // Content-Type or origin adds a second value instead of overriding the one set
                // above.
                if (null != headMap) {
                    for (Map.Entry<String, String> entry : headMap.entrySet()) {
                        connectionHttps.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                if (null != message) {
                    OutputStream outs = connectionHttps.getOutputStream();
                    outs.write(message.getBytes("utf-8"));
                    outs.flush();
                    outs.close();
                }
                int responseCode = connectionHttps.getResponseCode();
                // Any status other than 200, including other 2xx codes such as 204, goes to
                // onHttpError. getHeaderField(null) supplies the raw status line for the message.
                if (responseCode != HttpsURLConnection.HTTP_OK) {
                    events.onHttpError(responseCode,
                            "Non-200 response to " + method + " to URL: " + this.url + " : "
                                    + connectionHttps.getHeaderField((String) null));
                    connectionHttps.disconnect();
                    return;
                }
                InputStream in = connectionHttps.getInputStream();
                String response = drainStream(in);
                in.close();
                connectionHttps.disconnect();
                events.onHttpComplete(response);
            } else if (protocol.equals("http")) {
                connection = (HttpURLConnection) url.openConnection();
                // The body is encoded up front so its byte length is known for fixed-length
                // streaming below, and a null message becomes zero bytes.
                byte[] postData = new byte[0];
                if (message != null) {
                    postData = message.getBytes("UTF-8");
                }
                boolean doOutput = false;
                connection.setRequestMethod(this.method);
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setConnectTimeout(HTTP_TIMEOUT_MS);
                connection.setReadTimeout(HTTP_TIMEOUT_MS);
                connection.addRequestProperty("origin", HTTP_ORIGIN);
                // The comparison is exact and case-sensitive, so "post" skips this block. For any
                // method other than POST the body is never sent, even when message is set.
                if (method.equals("POST")) {
                    doOutput = true;
                    connection.setDoOutput(true);
                    // Fixed-length mode sends Content-Length equal to the encoded byte count, for
                    // example 12 for a 12-byte UTF-8 message, and streams without buffering the
                    // body.
                    connection.setFixedLengthStreamingMode(postData.length);
                }
                connection.setRequestProperty("Content-Type", contentType);
                if (null != headMap) {
                    for (Map.Entry<String, String> entry : headMap.entrySet()) {
                        connection.addRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                // With an empty body the output stream is never opened, and the request still goes
                // out when getResponseCode is called.
                if (doOutput && postData.length > 0) {
                    OutputStream outStream = connection.getOutputStream();
                    outStream.write(postData);
                    outStream.close();
                }
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    events.onHttpError(responseCode,
                            "Non-200 response to " + method + " to URL: " + this.url + " : "
                                    + connection.getHeaderField((String) null));
                    connection.disconnect();
                    return;
                }
                InputStream responseStream = connection.getInputStream();
                String response = drainStream(responseStream);
                responseStream.close();
                connection.disconnect();
                events.onHttpComplete(response);
            }
        } catch (SocketTimeoutException e) {
            // Timeouts and other I/O failures are both reported as code 400, the same code a real
            // server 400 would produce, so only the message text tells them apart.
            events.onHttpError(400, "HTTP " + method + " to " + this.url + " timeout");
        } catch (IOException e) {
            events.onHttpError(400, "HTTP " + method + " to " + this.url + " error: " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Return the contents of an InputStream as a String.
    private static String drainStream(InputStream in) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the entire
        // stream as one token, decoded with the platform default charset. An empty stream yields
        // "".
        Scanner s = new Scanner(in).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
