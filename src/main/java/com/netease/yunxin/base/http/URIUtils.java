/*
 * Percent-encodes query components with URLEncoder, which turns spaces into plus signs.
 */
package com.netease.yunxin.base.http;

import java.net.URLEncoder;

public class URIUtils {
    /**
     * Encodes each name and value of a "a=1&b=2" query; the separators stay as they are.
     */
    public static String encodeQuery(String query, String charset) throws Exception {
        StringBuilder sb = new StringBuilder();
        // The limit of -1 keeps empty pieces, so "a=1&" stays "a=1&".
        for (String pair : query.split("&", -1)) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Only the first '=' splits a pair, so "a=b=c" becomes "a=b%3Dc".
            int eq = pair.indexOf('=');
            if (eq < 0) {
                sb.append(URLEncoder.encode(pair, charset));
            } else {
                sb.append(URLEncoder.encode(pair.substring(0, eq), charset)).append('=')
                        .append(URLEncoder.encode(pair.substring(eq + 1), charset));
            }
        }
        return sb.toString();
    }
}
