/*
 * Fetches a refreshed relay configuration for a channel and merges it into the caller's RtcConfig.
 * fetch hops onto the shared room thread, where requestConfig POSTs the app key, user id and
 * channel to the rejoin endpoint and parses the reply. Any non-empty turn, proxy and reproxy lists
 * it returns are copied into the config. notifyResult then logs the outcome and passes the result
 * code and the same config object to the callback on the UI thread. The endpoint URL is static, so
 * all callers share it.
 */
package com.netease.nrtc;

import com.netease.nrtc.engine.impl.LoginConfigResponse;
import com.netease.nrtc.engine.rawapi.RtcConfig;
import com.netease.nrtc.utility.SdkInfoLogger;
import com.netease.nrtc.utility.SharedMiscThread;
import com.netease.yunxin.base.http.HttpStack;
import com.netease.yunxin.base.http.URIUtils;
import com.netease.yunxin.base.thread.ThreadUtils;
import com.netease.yunxin.base.trace.Trace;

class LoginConfigFetcher {
    /**
     * setRejoinUrl replaces this only when the new value passes isHttpUrl; otherwise the previous
     * endpoint stays in use.
     */
    private static String rejoinUrl = "https://rtc.example/rtc/rejoin.action";

    /**
     * Holder idiom: the JVM initializes InstanceHolder, and so creates the instance, on the first
     * getInstance call, with thread safety and no explicit locking.
     */
    private static class InstanceHolder {
        static final LoginConfigFetcher instance = new LoginConfigFetcher();
    }

    public static LoginConfigFetcher getInstance() {
        return InstanceHolder.instance;
    }

    public static void setRejoinUrl(String url) {
        if (SdkInfoLogger.isHttpUrl(url)) {
            rejoinUrl = url;
        }
    }

    interface ConfigCallback {
        void config(int code, RtcConfig config);
    }

    private void requestConfigOnThread(String appKey, RtcConfig config, ConfigCallback callback) {
        requestConfig(appKey, config, callback);
    }

    /**
     * Returns at once. The blocking request runs later on the room thread, so the passed config is
     * changed off the caller's thread.
     */
    void fetch(String appKey, RtcConfig config, ConfigCallback callback) {
        ThreadUtils.runOnThread(SharedMiscThread.getRoomThread().getHandler(), () -> {
            requestConfigOnThread(appKey, config, callback);
        });
    }

    private void requestConfig(String appKey, RtcConfig config, ConfigCallback callback) {
        int code;
        String desc;
        Trace.i("NRtcEngineNewLoginConfigFetcher", "start request");
        // The query is built before encoding. If encodeQuery throws, the raw unencoded string is
        // still sent.
        String param = "appkey=" + appKey + "&uid=" +
                config.userId + "&channelId=" + config.channel;
        try {
            param = URIUtils.encodeQuery(param, "UTF-8");
        } catch (Exception e) {
            Trace.e("NRtcEngineNewLoginConfigFetcher", e.getMessage());
        }
        HttpStack.HttpStackResponse res = HttpStack.doPost(rejoinUrl + "?" + param, 5000);
        // doPost gives null on a network error or an HTTP status of 400 and above; -1 reports it.
        code = res == null ? -1 : res.code;
        // Any HTTP status other than 200, or -1, reaches the callback unchanged along with the
        // untouched config.
        if (code != 200) {
            desc = "request http err , code : " + code;
            notifyResult(code, desc, callback, config);
            return;
        }
        String exception = null;
        LoginConfigResponse loginConfigResponse = null;
        try {
            // Parsed in the constructor, so a bad reply leaves the response null (code 1).
            loginConfigResponse = new LoginConfigResponse(res.result);
        } catch (Exception e) {
            exception = e.getMessage();
        }
        if (loginConfigResponse == null) {
            code = 1;
            desc = "parse config exception " + exception;
            notifyResult(code, "code : " + code + ","
                    + " exception : " + exception + " , desc : " + desc, callback, config);
            return;
        }
        // From here on, code is the server's own code from the reply body, not the HTTP status.
        code = loginConfigResponse.getCode();
        if (code == 200) {
            RtcConfig newConfig = loginConfigResponse.getRtcConfig();
            // Success needs at least one non-empty list, and each list is merged on its own.
            // Example: an empty turn list with one proxy entry replaces only config.proxy, while
            // turn and reproxy keep their old values.
            if (!SdkInfoLogger.isCollectionEmpty(newConfig.turn) || !SdkInfoLogger.isCollectionEmpty(newConfig.proxy) || !SdkInfoLogger.isCollectionEmpty(newConfig.reproxy)) {
                Trace.d("NRtcEngineNewLoginConfigFetcher", "re login new config ret : " + res.result);

                if (!SdkInfoLogger.isCollectionEmpty(newConfig.turn)) {
                    config.turn = newConfig.turn;
                }
                if (!SdkInfoLogger.isCollectionEmpty(newConfig.proxy)) {
                    config.proxy = newConfig.proxy;
                }

                if (!SdkInfoLogger.isCollectionEmpty(newConfig.reproxy)) {
                    config.reproxy = newConfig.reproxy;
                }
                notifyResult(code, "parse config success ", callback, config);
            } else {
                // Three empty lists are reported as code 1, the same code used for a parse
                // failure, so the callback cannot tell the two apart.
                code = 1;
                desc = "parser request config success , but  all empty";
                notifyResult(code, "code : " + code + " , desc : " + desc, callback, config);
            }
        } else {
            desc = "check config err : " + loginConfigResponse.getCode() + " # " + loginConfigResponse.getMessage();
            notifyResult(code, "code : " + code + " , desc : " + desc, callback, config);
        }
    }

    /**
     * Codes other than 200 are logged as errors. With a null callback the result is only logged,
     * and the callback always receives the config object that was passed in, updated in place only
     * on success.
     */
    private void notifyResult(int code, String msg, ConfigCallback callback, RtcConfig config) {
        if (code == 200) {
            Trace.i("NRtcEngineNewLoginConfigFetcher", msg);
        } else {
            Trace.e("NRtcEngineNewLoginConfigFetcher", msg);
        }
        if (callback != null) {
            ThreadUtils.runOnUiThread(() -> {
                callback.config(code, config);
            });
        }
    }

    private LoginConfigFetcher() {

    }
}
