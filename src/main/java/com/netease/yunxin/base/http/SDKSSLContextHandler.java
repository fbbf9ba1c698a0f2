package com.netease.yunxin.base.http;

import javax.net.ssl.SSLContext;

/**
 * The TLS context that the SDK's own connections use: the platform's key and trust managers.
 */
public class SDKSSLContextHandler {
    private static SSLContext sslContext;

    public static synchronized SSLContext getSSLContext() {
        if (sslContext == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, null, null);
                sslContext = context;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return sslContext;
    }
}
