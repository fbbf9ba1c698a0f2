/*
 * Starts and stops network detection through INetDetectEngine, using the SDK context and a log
 * config built for LogType.TYPE_LOG. Each start method wraps the engine result in its own handler.
 * That handler forwards results to the caller where one is given, and uploads the result's JSON
 * through AVChatService when the code is 200. Only startDetectWithCallback returns the engine's
 * string, and only it limits uploads, by a time stored in the default shared preferences.
 */
package com.netease.nimlib.avchat;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.netease.nimlib.NimClient;
import com.netease.nimlib.config.log.LogConfigFactory;
import com.netease.nimlib.config.log.LogType;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.avchat.AVChatNetDetectCallback;
import com.netease.nrtc.engine.rawapi.INetDetectEngine;
import com.netease.nrtc.engine.rawapi.IRtcNetDetectHandler;
import com.netease.nrtc.engine.rawapi.RtcNetDetectResult;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class NetDetectHelper {

    public static void setCustomServer(String path) {
        INetDetectEngine.setCustomNetDetectServer(path);
    }

    /**
     * The caller's handler sees only results with code 200; other codes are dropped silently.
     * Results with code 200 are uploaded every time, with no rate limit.
     */
    public static void startDetectWithHandler(Set<String> ips,
                                              final IRtcNetDetectHandler handler) {
        INetDetectEngine.startNetDetect(NimClient.getContext(), LogConfigFactory.createConfig(LogType.TYPE_LOG),
                new IRtcNetDetectHandler() {
                    @Override
                    public void onDetectResult(int code, RtcNetDetectResult result) {
                        if (code == 200) {
                            // A null handler is allowed, and the upload still happens.
                            if (handler != null) {
                                handler.onDetectResult(code, result);
                            }

                            NIMClient.getService(AVChatService.class).uploadNetDetectResult(result.toJson());
                        }
                    }
                },
                ips,
                0,
                0,
                2000);
    }


    /**
     * Each JSON argument must be an array. Null or empty strings leave the matching set empty, and
     * duplicates collapse because sets are used. Any parse error, such as a non-integer in
     * portsJson, is caught and printed. Because the start call comes after parsing, detection is
     * then never started.
     */
    public static void startDetectWithConfig(String ipsJson,
                                             String domainsJson,
                                             String portsJson,
                                             int count) {
        Set<String> ips = new HashSet<>();
        Set<String> domains = new HashSet<>();
        Set<Integer> ports = new HashSet<>();
        try {
            if (!TextUtils.isEmpty(ipsJson)) {
                JSONArray array = new JSONArray(ipsJson);
                for (int i = 0; i < array.length(); ++i) {
                    String ip = array.getString(i);
                    ips.add(ip);
                }
            }

            if (!TextUtils.isEmpty(domainsJson)) {
                JSONArray array = new JSONArray(domainsJson);
                for (int i = 0; i < array.length(); ++i) {
                    String domain = array.getString(i);
                    domains.add(domain);
                }
            }

            if (!TextUtils.isEmpty(portsJson)) {
                JSONArray array = new JSONArray(portsJson);
                for (int i = 0; i < array.length(); ++i) {
                    int port = array.getInt(i);
                    ports.add(port);
                }
            }

            // Results here are only uploaded and no caller is told of them; count is passed to the
            // engine as given.
            INetDetectEngine.startNetDetect(NimClient.getContext(), LogConfigFactory.createConfig(LogType.TYPE_LOG),
                    new IRtcNetDetectHandler() {
                        @Override
                        public void onDetectResult(int code, RtcNetDetectResult result) {
                            if (code == 200) {
                                NIMClient.getService(AVChatService.class).uploadNetDetectResult(result.toJson());
                            }
                        }
                    },
                    ips,
                    domains,
                    ports,
                    0,
                    count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback receives every result whatever its code. Only code 200 results are uploaded,
     * and only when the 20-minute gate allows it.
     */
    public static String startDetectWithCallback(int type,
                                                 final AVChatNetDetectCallback callback) {
        return INetDetectEngine.startNetDetect(NimClient.getContext(), NimClient.getAppKey(),
                LogConfigFactory.createConfig(LogType.TYPE_LOG),
                type == -1 ? 0 : 5,
                type,
                new IRtcNetDetectHandler() {
                    @Override
                    public void onDetectResult(int code, RtcNetDetectResult result) {
                        if (callback != null) {
                            callback.onDetectResult(result.uuid, code, result.loss, result.rttMax, result.rttMin,
                                    result.rttAvg, result.rttMdev, result.detailInfo);
                        }

                        // shouldUploadDetectResult runs second, so the stored time moves only for
                        // results with code 200.
                        if (code == 200 && shouldUploadDetectResult()) {
                            NIMClient.getService(AVChatService.class).uploadNetDetectResult(result.toJson());
                        }
                    }
                });
    }

    public static void stopDetect(String uuid) {
        INetDetectEngine.stopNetDetect(uuid);
    }


    /**
     * Allows an upload when at least 1,200,000 ms have passed since the stored time, which
     * defaults to 0, so the first check passes. For example, stored 1,000,000 and now 2,000,000
     * gives a gap of 1,000,000, below the limit, so false. Now 2,300,000 gives 1,300,000, so true,
     * and the stored time moves to now.
     */
    private static boolean shouldUploadDetectResult() {
        //检查是否达到上报频率
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(NimClient.getContext());
        long lastDetectResultUploadTime = pref.getLong("netdetect_frequency", 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastDetectResultUploadTime >= 1200000) { //20分钟间隔
            //更新上次上报时间
            pref.edit().putLong("netdetect_frequency", System.currentTimeMillis()).commit();
            return true;
        }

        return false;
    }
}
