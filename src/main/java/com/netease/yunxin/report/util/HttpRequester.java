package com.netease.yunxin.report.util;

import com.netease.yunxin.base.http.HttpStack;

import java.util.Map;

public class HttpRequester {

    private static final int TIMEOUT = 10 * 1000;

    /**
     * Posts the body (gzipped when the headers ask for it); null when no answer or an error status
     * came back.
     */
    public static HttpResponse post(String url, Map<String, String> headers, byte[] body) {
        HttpStack.HttpStackResponse response = HttpStack.doPost(url, headers, body, TIMEOUT);
        return response == null ? null : new HttpResponse(response.code, response.result);
    }

    public static class HttpResponse {
        public int code;
        public String body;

        HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        @Override
        public String toString() {
            return "code : " + code + " , body : " + body;
        }
    }
}
