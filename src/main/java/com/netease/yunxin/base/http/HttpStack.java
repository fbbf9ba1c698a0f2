/*
 * Performs blocking POST requests on the caller's thread and returns the status, Last-Modified
 * value and body in an HttpStackResponse. doPost builds the connection through openConnection,
 * which applies the method, the same connect and read timeout, and the caller's headers. It then
 * writes the body, gzip-compressing it when the headers request that, and reads the response with
 * readFully. Any exception makes doPost return null instead of a response, and the connection is
 * disconnected in every case.
 */
package com.netease.yunxin.base.http;

import com.netease.yunxin.base.annotation.Keep;
import com.netease.yunxin.base.utils.ArrayUtils;
import com.netease.yunxin.base.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

@Keep
public class HttpStack {
    private static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Copies the process-wide follow-redirects default onto this connection explicitly.
        conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
        return conn;
    }

    private static HttpURLConnection openConnection(URL url, String method, Map<String, String> headers, byte[] body, int timeout) throws IOException {
        final HttpURLConnection conn = createConnection(url);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers must be set before getOutputStream below, because once the connection is
                // open, further setRequestProperty calls throw IllegalStateException.
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (!ArrayUtils.isEmpty(body)) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            // compress the body when the caller asked for gzip encoding
            if (headers != null && "gzip".equals(headers.get("Content-Encoding"))) {
                // The key and value lookup is case-sensitive, and this only compresses; the
                // caller's own Content-Encoding header is what tells the server. Closing rather
                // than just flushing is what writes the gzip trailer.
                os = new GZIPOutputStream(new BufferedOutputStream(os));
            }
            os.write(body);
            os.flush();
            StreamUtils.closeQuietly(os);
        }
        return conn;
    }

    /**
     * Configures the connection the same way but writes no body, so the request is sent only when
     * the response is first read.
     */
    private static HttpURLConnection openConnection(URL url, String method, Map<String, String> headers, int timeout) throws IOException {
        final HttpURLConnection conn = createConnection(url);
        conn.setRequestMethod(method);
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        return conn;
    }

    public static HttpStackResponse doPost(String url) {
        // Uses a 3000 ms timeout with no headers and no body.
        return doPost(url, null, null, 3000);
    }

    public static HttpStackResponse doPost(String url, int timeout) {
        return doPost(url, null, null, timeout);
    }

    public static HttpStackResponse doPost(String url,
            Map<String, String> headers,
            byte[] body,
            int timeout) {
        HttpStackResponse rsp = null;
        HttpURLConnection conn = null;
        try {
            conn = openConnection(new URL(url), "POST", headers, body, timeout);
            int code = conn.getResponseCode();
            // getLastModified returns 0 when the response has no Last-Modified header.
            long lastModified = conn.getLastModified();
            // getInputStream throws for status 400 and above. So, for example, a 404 lands in the
            // catch block and doPost returns null rather than a response carrying code 404.
            String res = readFully(conn.getInputStream());
            rsp = new HttpStackResponse();
            rsp.code = code;
            rsp.result = res;
            rsp.lastModified = lastModified;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != conn) {
                conn.disconnect();
            }
        }
        // This is null whenever any step above threw, so callers must check it before reading
        // fields.
        return rsp;
    }

    private static String readFully(InputStream in)
            throws IOException {
        if (in == null) {
            return "";
        }
        BufferedInputStream inBuf = null;
        try {
            inBuf = new BufferedInputStream(in);
            ByteArrayOutputStream readFullyBuf = new ByteArrayOutputStream();
            int read;
            byte[] buf = new byte[1024];
            // read returns -1 at end of stream, which ends the loop. A 0-length read would just
            // write nothing and continue.
            while ((read = inBuf.read(buf)) >= 0) {
                readFullyBuf.write(buf, 0, read);
            }
            // Bytes are decoded with the platform default charset.
            return readFullyBuf.toString();
        } finally {
            StreamUtils.closeQuietly(inBuf);
        }
    }

    private static void configHttps(HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection sconn = (HttpsURLConnection) conn;
            try {
                SSLContext sc;
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, null);
                sconn.setSSLSocketFactory(sc.getSocketFactory());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Keep
    public static class HttpStackResponse {
        public int code;
        public long lastModified;
        public String result;

        @Override
        public String toString() {
            return "code:" + code + ", res:" + result;
        }
    }
}
