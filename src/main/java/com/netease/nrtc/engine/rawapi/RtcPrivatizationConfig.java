/*
 * Reads an optional server.conf file from the root of the app's assets and turns its JSON keys
 * into an RtcServerAddresses object. getServerAddress asks getConfig for the file text and returns
 * null whenever getConfig does. That happens for a null context, a missing file or a file with no
 * characters. Each field is read on its own, so a partial config gives an object with only some
 * fields set.
 */
package com.netease.nrtc.engine.rawapi;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

import org.json.JSONObject;

public class RtcPrivatizationConfig {
    private static final String KEY_NRTC_SERVER = "nrtc_server";
    private static final String KEY_NETDETECT_SERVER = "netdetect_server";
    private static final String KEY_STATISTIC_SERVER = "statistic_server";
    private static final String KEY_NRTC_ROOMSERVER = "nrtc_roomserver";
    private static final String KEY_KIBANA_SERVER = "kibana_server";
    private static final String KEY_COMPAT_SERVER = "compat_server";

    // nos lbs server address
    private static final String KEY_NRTC_NOS_LBS = "nrtc_nos_lbs_server";

    private static final String KEY_NRTC_NOS_DEFAULT_UPLOAD_SERVER = "nrtc_nos_default_upload_server";

    // nos token server address
    private static final String KEY_NRTC_GET_NOS_TOKEN_SERVER = "nrtc_get_nos_token_server";

    private static final String KEY_NRTC_GET_RELOGIN_CONFIG_SERVER = "nrtc_get_relogin_config_server";

    private static final String KEY_NRTC_REPORT_GLOBAL_SERVER = "report_global_server";

    /**
     * Fields whose keys are absent stay null. If the text is not valid JSON, the JSONObject
     * constructor throws and the trace is printed. The method then returns an object with every
     * field null rather than null.
     */
    public static RtcServerAddresses getServerAddress(Context context) {
        String ret = getConfig(context);
        if (ret == null) {
            return null;
        }

        RtcServerAddresses servers = new RtcServerAddresses();
        try {
            JSONObject jsonObject = new JSONObject(ret);
            servers.channelServer = jsonObject.optString(KEY_NRTC_SERVER, null);
            servers.roomServer = jsonObject.optString(KEY_NRTC_ROOMSERVER, null);
            // statisticsServer is filled from the "kibana_server" key and functionServer (next
            // line) from "statistic_server", so a config file must use those pairings.
            servers.statisticsServer = jsonObject.optString(KEY_KIBANA_SERVER, null);
            servers.functionServer = jsonObject.optString(KEY_STATISTIC_SERVER, null);
            servers.netDetectServer = jsonObject.optString(KEY_NETDETECT_SERVER, null);
            servers.compatServer = jsonObject.optString(KEY_COMPAT_SERVER, null);
            servers.nosLbsServer = jsonObject.optString(KEY_NRTC_NOS_LBS, null);
            servers.nosDefaultUploadSever = jsonObject.optString(KEY_NRTC_NOS_DEFAULT_UPLOAD_SERVER, null);
            servers.nosTokenServer = jsonObject.optString(KEY_NRTC_GET_NOS_TOKEN_SERVER, null);
            servers.reLoginConfigServer = jsonObject.optString(KEY_NRTC_GET_RELOGIN_CONFIG_SERVER, null);
            servers.eventReportServer = jsonObject.optString(KEY_NRTC_REPORT_GLOBAL_SERVER, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return servers;
    }

    private static String getConfig(Context context) {
        if (context == null) {
            return null;
        }
        AssetManager assetManager = context.getAssets();

        String[] files = null;
        BufferedReader bf = null;
        StringBuffer buffer = null;
        try {
            files = assetManager.list("");
            // Listing the asset root first lets a missing file return null here without going
            // through open.
            if(!(Arrays.asList(files).contains("server.conf"))) {
                return null;
            }
            bf = new BufferedReader(new InputStreamReader(
                                assetManager.open("server.conf")));
            String line = "";

            buffer = new StringBuffer();
            // readLine drops line endings, so lines are joined with nothing between them: a file
            // holding "{" and "}" on two lines becomes "{}" before parsing.
            while ((line = bf.readLine()) != null) {
                buffer.append(line);
            }
            // Only a zero-length result counts as empty. A file of spaces is returned and then
            // fails in JSON parsing.
            if(TextUtils.isEmpty(buffer)) {
                return null;
            } else {
                return buffer.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // a read error keeps whatever was read so far
            return buffer != null ? buffer.toString() : null;
        } finally {
            // Runs on every exit, including the early returns inside the try, and ignores any
            // error from close.
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {}
            }
        }
    }
}
